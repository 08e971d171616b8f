/*
 * Holds the current AbstractState, null until setState or a state's doAction assigns one.
 */
package com.github.quarivio.mytools.utils.pattern.state;

public class Context {
    private AbstractState state;

    public void setState(AbstractState abstractState){
        this.state = abstractState;
    }

    public AbstractState getState(){
        return this.state;
    }

}
