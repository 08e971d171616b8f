/*
 * Adapts a subclass's template hook to IExecute: execute runs template on the argument, then
 * returns true.
 */
package com.github.quarivio.mytools.utils.pattern.template;

import com.github.quarivio.mytools.utils.pattern.inter.IExecute;

public abstract class AbstractTemplate implements IExecute<Object> {
    protected abstract void template(Object message);
    public Object execute(Object arg){
        template(arg);
        return true;
    }
}
