/*
 * Handler in a singly linked chain: a message passes down until a handler whose level matches
 * handles it.
 */
package com.github.quarivio.mytools.utils.pattern.responsibility;

import com.github.quarivio.mytools.utils.pattern.inter.IExecute;

public abstract class AbstractChainOfResponsibility implements IExecute<Boolean> {
    protected Integer level;
    private AbstractChainOfResponsibility next;

    public void start(Integer level,Object message) throws Exception {
        // execute runs only on a level match; returning false still forwards the message.
        if(this.level.equals(level) && this.execute(message)) {
            return;
        }
        if(next != null) {
            next.start(level,message);
        }
    }

    public void setNext(AbstractChainOfResponsibility next){
        this.next = next;
    }
}
