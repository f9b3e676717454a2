import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The side request that GameState.startFight/startTrade/startChallenge start on its own thread:
 * one HTTP GET of host + request. The callers set GameScreen.loginPhase and start the countdown
 * before start(); when the request is over, whatever its outcome, the phase drops back to 0 and
 * the countdown ends. channel is the stored channel number the request was built for.
 */
public class NetworkManager extends Thread {

    private String url;
    private int channel;

    public NetworkManager(String host, String request, int channel) {
        this.url = host + request;
        this.channel = channel;
    }

    public void run() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            System.out.println("nm " + channel + " " + url + " " + connection.getResponseCode());
        } catch (Exception e) {
            GameUiPainter.addLog("nm:" + e.toString());
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            GameScreen.loginPhase = 0;
            GameScreen.getInstance().endWaiting();
        }
    }
}
