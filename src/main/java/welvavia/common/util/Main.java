/*
 * Launches the command named by the arguments as a child process and relays its console. The
 * child's standard error is merged into its standard output, and that output goes to this
 * program's standard output, while typed input goes to the child's standard input. Pipe does the
 * relaying on its own thread by polling both directions in one loop, which ends once the child has
 * ended and all of its output has been relayed, or through an exception that run discards.
 */
package welvavia.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Runs an application and attaches the console to it. */
public class Main {

	public static void main(String[] args) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(args);
		System.out.printf("Will start ... %s\n", args[0]);
		// Merging stderr into stdout lets one stream carry all of the child's text, so Pipe
		// watches only two sources.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		OutputStream pos = p.getOutputStream();
		InputStream pis = p.getInputStream();
		Pipe pipe = new Pipe(pis, System.out, System.in, pos);
		pipe.child = p;
		Thread t = pipe.start();
		t.join();
		p.waitFor();
		System.out.printf("Done !\n");
	}

	static class Pipe implements Runnable {
		
		InputStream inputFirst;
		OutputStream outputFirst;
		InputStream inputSecond;
		OutputStream outputSecond;
		/** The process whose output is inputFirst; the relay ends with it. */
		Process child;

		Pipe(InputStream inputFirst, OutputStream outputFirst, InputStream inputSecond, OutputStream outputSecond) {
			this.inputFirst = inputFirst;
			this.outputFirst = outputFirst;
			this.inputSecond = inputSecond;
			this.outputSecond = outputSecond;
		}

		Thread start() {
			Thread t = new Thread(this);
			t.start();
			return t;
		}

		@Override
		public void run() {
			try {
				copy();
			} catch (Throwable e) {
				
			}
		}

		void copy() throws IOException, InterruptedException {
			while (true) {
				// Read before the output is checked: once the child has ended, all of its output
				// is already available.
				boolean childEnded = !child.isAlive();
				// Child output is drained first, one byte at a time, and continue returns here
				// before any console input is read. Flushing every byte shows partial lines such
				// as prompts at once.
				if (inputFirst.available() > 0) {
					outputFirst.write(inputFirst.read());
					outputFirst.flush();
					continue;
				}
				if (childEnded) {
					return;
				}
				while (inputSecond.available() > 0) {
					outputSecond.write(inputSecond.read());
					outputSecond.flush();
				}
				// available() never blocks, so this sleep keeps the loop from spinning when both
				// sides are idle.
				Thread.sleep(250);
			}
		}

	}
}
