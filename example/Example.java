import com.github.quarivio.mytools.coderuntime.Runtime;
import com.github.quarivio.mytools.lang.Tuple;

/**
 * 示例: tuples, a parsed tuple, a named tuple and a tuple program run by Runtime.
 * Run after mvn -B verify: java -cp "target/classes:target/lib/*" example/Example.java
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Tuple fruit = Tuple.create(4, "pear", 1.5);
		System.out.println("tuple: " + fruit + ", get(1) = " + fruit.get(1) + ", types " + fruit.getType());

		Tuple parsed = Tuple.fromString("(12,\"ab\",3.25,(1,2),[5,6],\"z\")");
		System.out.println("parsed: " + parsed + ", types " + parsed.getType());

		Tuple point = Tuple.Named("Pt", "x", "y").build(3, 4);
		System.out.println("named " + point.getTupleName() + ": x = " + point.get("x") + ", y = " + point.get("y"));

		// main(args) returns args[0] + args[1] * 3
		Tuple program = Tuple.fromString(
				"((\"int\",(\"func\",\"main\",((\"+\",(\"args\",0),(\"*\",(\"args\",1),3))))))");
		System.out.println("program on (5, 4): " + new Runtime().run(program, 5, 4));
	}
}
