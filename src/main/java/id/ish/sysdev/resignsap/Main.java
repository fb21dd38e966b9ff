package id.ish.sysdev.resignsap;

/**
 * Starts the polling worker on its own thread.
 */
public class Main {

	public static void main(String[] args) {
		new Thread(new CRResign()).start();
	}

}
