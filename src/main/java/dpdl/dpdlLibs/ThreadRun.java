/*
 * Runnable that marks itself ready, sleeps one second and stops; an interrupted sleep repeats the
 * loop.
 */
package dpdl.dpdlLibs;

public class ThreadRun implements Runnable {

	private boolean running, ready;

	public ThreadRun() { this.running = false; this.ready = false; }

	@Override
	public void run() {

		this.running = true;

		while (this.running) {

			if (!this.ready) {
				this.ready = true;
			}

			try {

				Thread.sleep(1000);

				this.running = false;
			}
			catch (Exception e) {

			}
		}
	}

	public Object getRunnable() {
		return this;
	}

	/**
	 * True once run has begun.
	 */
	public boolean isReady() {
		return this.ready;
	}
}
