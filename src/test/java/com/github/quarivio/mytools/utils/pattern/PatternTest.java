/*
 * Checks the small pattern helpers: an Adapter that maps a key to an IExecute class, a chain of
 * responsibility built from nested (level, handler class, next) tuples, and the state and template
 * bases. Handler records each message it handles in the shared HANDLED list. The chain checks
 * clear that list before each run and then compare its order.
 */
package com.github.quarivio.mytools.utils.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.github.quarivio.mytools.lang.Tuple;
import com.github.quarivio.mytools.utils.pattern.adapter.Adapter;
import com.github.quarivio.mytools.utils.pattern.adapter.AdapterFactory;
import com.github.quarivio.mytools.utils.pattern.inter.IExecute;
import com.github.quarivio.mytools.utils.pattern.responsibility.AbstractChainOfResponsibility;
import com.github.quarivio.mytools.utils.pattern.responsibility.ChainOfResponsibilityPatternFactory;
import com.github.quarivio.mytools.utils.pattern.state.AbstractState;
import com.github.quarivio.mytools.utils.pattern.state.Context;
import com.github.quarivio.mytools.utils.pattern.template.AbstractTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PatternTest {

    /**
     * Static so that every Handler the factory creates writes to the same list.
     */
    private static final List<String> HANDLED = new ArrayList<String>();

    /**
     * An Adapter target, named by its class in the key table; execute receives the value part of
     * the (key, value) tuple.
     */
    public static class Upper implements IExecute<Object> {
        @Override
        public Object execute(Object arg) {
            return arg.toString().toUpperCase();
        }
    }

    public static class Length implements IExecute<Object> {
        @Override
        public Object execute(Object arg) {
            return arg.toString().length();
        }
    }

    /**
     * level is a field inherited from the base class. The factory passes each handler its level
     * through this constructor, and the chain then picks the matching handler for each start call.
     */
    public static class Handler extends AbstractChainOfResponsibility {
        public Handler(Integer level) {
            this.level = level;
        }

        @Override
        public Boolean execute(Object message) {
            HANDLED.add(level + ":" + message);
            return true;
        }
    }

    @Test
    public void adapterCallsTheClassOfTheKey() throws Exception {
        // build takes a tuple of (key, class) pairs, and execute expects a (key, argument) tuple.
        Adapter adapter = AdapterFactory.build(
                Tuple.create(Tuple.create("upper", Upper.class), Tuple.create("length", Length.class)));
        assertEquals("PEAR", adapter.execute(Tuple.create("upper", "pear")));
        assertEquals(4, adapter.execute(Tuple.create("length", "pear")));
        // A bare String instead of a (key, argument) tuple gives null.
        assertNull(adapter.execute("upper"));
    }

    /**
     * Fails if the chain does not finish all its walks within ten seconds.
     */
    @Test(timeout = 10000)
    public void onlyTheHandlerOfTheLevelHandles() throws Exception {
        HANDLED.clear();
        AbstractChainOfResponsibility chain = ChainOfResponsibilityPatternFactory.build(
                Tuple.create(1, Handler.class, Tuple.create(2, Handler.class)));
        // Only the handler whose level matches receives the message. Level 3 has no handler and is
        // dropped, so HANDLED holds 2:b and then 1:a, in call order.
        chain.start(2, "b");
        chain.start(1, "a");
        chain.start(3, "c");
        assertEquals(Arrays.asList("2:b", "1:a"), HANDLED);

        // a longer chain links each nested tuple
        HANDLED.clear();
        // Level 3 sits two links deep and is still reached.
        ChainOfResponsibilityPatternFactory.build(
                Tuple.create(1, Handler.class, Tuple.create(2, Handler.class, Tuple.create(3, Handler.class))))
                .start(3, "c");
        assertEquals(Arrays.asList("3:c"), HANDLED);

        // a chain of one handler, and a shape that is no chain
        HANDLED.clear();
        // A two-element tuple with no next link builds a chain of one handler.
        ChainOfResponsibilityPatternFactory.build(Tuple.create(5, Handler.class)).start(5, "e");
        assertEquals(Arrays.asList("5:e"), HANDLED);
        try {
            // The first element must be an Integer level, so a String is refused with
            // IllegalArgumentException.
            ChainOfResponsibilityPatternFactory.build(Tuple.create("a", Handler.class));
            fail("a chain was built from (String, Class)");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void stateAndTemplate() {
        AbstractState state = new AbstractState() {
            @Override
            public Integer execute(Object arg) {
                return 1;
            }
        };
        Context context = new Context();
        // doAction sets the context's state to the state it is called on.
        state.doAction(context);
        assertSame(state, context.getState());

        final List<Object> ran = new ArrayList<Object>();
        AbstractTemplate template = new AbstractTemplate() {
            @Override
            protected void template(Object message) {
                ran.add(message);
            }
        };
        // execute runs the template hook with the message and returns true.
        assertEquals(true, template.execute("m"));
        assertEquals(Arrays.asList((Object) "m"), ran);
    }
}
