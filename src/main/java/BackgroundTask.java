/**
 * Runs one loading job on a fresh thread, picked by the state code passed to schedule. schedule
 * sets the code and starts a thread only when none is running; run does the job and then calls
 * stop, which clears running and sets the static stopRequested flag.
 */
public class BackgroundTask implements Runnable {
    private volatile boolean running;
    private Thread thread;
    private int state; // 0=load/preload, 1=stop, 2=reloadScreen
    private static BackgroundTask instance;
    public static boolean stopRequested = false;

    private BackgroundTask() {}

    public static BackgroundTask getInstance() {
        if (instance == null) {
            instance = new BackgroundTask();
        }
        return instance;
    }

    public void start() {
        if (running) return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        stopRequested = true;
        running = false;
        thread = null;
    }

    public void run() {
        // Returns at once if stop ran before the new thread got to execute.
        if (!running) return;

        if (state == 0) {
            GameScreen.getInstance().loadImages();
            GameScreen.getInstance().loadAnimation(0);
            GameScreen.getInstance().loadAnimation(1);
            GameScreen.frameTick = -5;
            stop();
        } else if (state == 1) {
            stop();
        } else if (state == 2) {
            GameState.reloadScreen();
            ChatPanel.getInstance().createInstance();
            stop();
        }
    }

    public void schedule(int state) {
        // A request made while a job is still running is dropped, not queued.
        if (running) return;
        this.state = state;
        start();
    }
}
