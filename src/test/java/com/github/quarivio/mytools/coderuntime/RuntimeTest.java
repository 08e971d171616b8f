/*
 * Checks that tuple programs, parsed from text by Tuple.fromString, give the expected values when
 * run by Runtime, plus one program run by Runtime2. Each Runtime program is a tuple of (return
 * type, ('func', name, (body))) entries, and the body reads its arguments as ('args', i). The
 * program helper turns every ' into " so the program text stays readable, and run builds a fresh
 * Runtime for each call.
 */
package com.github.quarivio.mytools.coderuntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.github.quarivio.mytools.lang.Tuple;

import org.junit.Test;

/**
 * Tuple programs compiled and run by Runtime and Runtime2. Programs are written with ' for ".
 */
public class RuntimeTest {

    /**
     * Because of this replacement a program string cannot hold a literal apostrophe, since every '
     * becomes a string delimiter.
     */
    private static Tuple program(String text) throws Exception {
        return Tuple.fromString(text.replace('\'', '"'));
    }

    /**
     * Takes one required argument plus varargs, so every program gets at least one argument.
     */
    private static Object run(String text, Object arg, Object... more) throws Exception {
        return new Runtime().run(program(text), arg, more);
    }

    @Test
    public void runsArithmeticIfsCallsAndRecursion() throws Exception {
        // (5, 4) gives 5 + 4 * 3 = 17, with the nested ('*', ...) tuple evaluated as the right
        // operand of '+'.
        assertEquals(17, run("(('int',('func','main',(('+',('args',0),('*',('args',1),3))))))", 5, 4));
        // Double arguments under the 'double' return type give 5.0 + 2.0 * 1.5 = 8.0.
        assertEquals(8.0, run("(('double',('func','main',(('+',('args',0),('*',('args',1),1.5))))))", 5.0, 2.0));

        // The if takes a condition, a then-branch and an else-branch, so (9, 3) takes 9 - 3 and
        // (5, 8) takes 8 - 5.
        String distance = "(('int',('func','main',(('if',('>',('args',0),('args',1)),"
                + "('-',('args',0),('args',1)),('-',('args',1),('args',0)))))))";
        assertEquals(6, run(distance, 9, 3));
        assertEquals(3, run(distance, 5, 8));

        // arguments computed by arithmetic
        assertEquals(15, run("(('int',('func','add',(('+',('args',0),('args',1))))),"
                + "('int',('func','main',(('add',('*',('args',0),2),('+',('args',1),1))))))", 5, 4));

        // Each branch, even one that returns a plain value, is written as an operation: the base
        // case ('+', 0, 1) yields 1, and fact(6) = 720.
        String fact = "(('int',('func','fact',(('if',('<',('args',0),1),('+',0,1),"
                + "('*',('args',0),('fact',('-',('args',0),1))))))),('int',('func','main',(('fact',('args',0))))))";
        assertEquals(720, run(fact, 6));
        // Below 2, fib returns n through ('+', n, 0); otherwise it adds two recursive calls, so
        // fib(12) = 144.
        String fib = "(('int',('func','fib',(('if',('<',('args',0),2),('+',('args',0),0),"
                + "('+',('fib',('-',('args',0),1)),('fib',('-',('args',0),2))))))),('int',('func','main',(('fib',('args',0))))))";
        assertEquals(144, run(fib, 12));

        // an if nested in the then-branch of another
        String largest = "(('int',('func','main',(('if',('>',('args',0),('args',1)),"
                + "('if',('>',('args',0),('args',2)),('+',('args',0),0),('+',('args',2),0)),('+',('args',1),0))))))";
        // Trace: (9, 3, 4) has 9 > 3 and 9 > 4, giving 9; (5, 3, 7) fails 5 > 7, giving 7; (2, 6,
        // 1) fails 2 > 6, giving args[1], which is 6.
        assertEquals(9, run(largest, 9, 3, 4));
        assertEquals(7, run(largest, 5, 3, 7));
        assertEquals(6, run(largest, 2, 6, 1));
    }

    @Test
    public void programWithoutMainGivesNull() throws Exception {
        // A program with no function named main yields null rather than throwing.
        assertNull(run("(('int',('func','other',(('+',1,2)))))", 1));
    }

    @Test
    public void runtime2RunsIntFunction() throws Exception {
        Tuple code = program("(('func','main',(('*',('-',('args',0),('args',1)),('/',('args',0),2)))))");
        // Runtime2 takes entries without a return type: (9 - 3) * (9 / 2) = 6 * 4 = 24, so '/' on
        // ints truncates.
        assertEquals(24, new Runtime2().run(code, 9, 3));
    }
}
