/*
 * Base for states that, via doAction, install themselves as a Context's current state.
 */
package com.github.quarivio.mytools.utils.pattern.state;

import com.github.quarivio.mytools.utils.pattern.inter.IExecute;

public abstract class AbstractState implements IExecute<Integer> {
    public void doAction(Context context) {
       context.setState(this);
    }
}
