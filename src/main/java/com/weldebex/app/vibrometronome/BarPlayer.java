/*
 * Runs a metronome and sends each tick to several outputs and, optionally, to other devices. A
 * worker Runnable reposts itself on a Handler at fixed uptime instants. It reads the Bar slot at
 * counter, reports the index and fires whichever outputs are on: sound, flash, phone vibration, Mi
 * Band vibration, and the ActionsManager actions. In server mode each tick is broadcast over UDP
 * with its wall-clock time while an NTP server answers time queries. In client mode UDP messages
 * configure, start or stop this player, with start times corrected by an NTP-measured offset.
 */
package com.weldebex.app.vibrometronome;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;

import com.weldebex.app.vibrometronome.ClientServer.UDPHelper;
import com.weldebex.app.vibrometronome.Utils.Ntp.SimpleNTPServer;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class BarPlayer {
    final static String TAG = "BarPlayer";
    /**
     * Codes for messages sent to handler; MESSAGE_ACTIVE_BAR carries the playing slot's index in
     * arg1, and MESSAGE_REMOTE_CONFIG carries the decoded ArrayList<Bar> in obj.
     */
    public final static int MESSAGE_ACTIVE_BAR = 1;
    public final static int MESSAGE_MIBAND_CONNECT = 2;
    public final static int MESSAGE_MIBAND_DISCONNECT = 3;
    public final static int MESSAGE_MIBAND_CLICK_BUTTON = 4;
    public final static int MESSAGE_REMOTE_CONFIG = 6;
    public final static int MESSAGE_BARPLAYER_START = 10;
    public final static int MESSAGE_BARPLAYER_STOP = 11;
    /**
     * One port serves both roles: the local NTP server listens on it, and the client's offset
     * query targets it.
     */
    private final int SNTP_SERVICE_PORT=9966;
    /**
     * Mi Band vibration lengths in milliseconds read from settings; durationTack is used for
     * downbeats and durationTick for backbeats.
     */
    private int durationTick;
    private int durationTack;
    private boolean handleButtonMB = true;
    /**
     * The pattern the worker walks, one Bar per beat; the constructor puts a Downbeat at index 0
     * and Backbeats after it.
     */
    private ArrayList<Bar> taktsArray = new ArrayList<>();
    /**
     * Milliseconds between ticks; only this value, not any Bar's tempo, sets the worker's timing.
     */
    private long interval;
    private int counter;
    /**
     * SystemClock.uptimeMillis instant of the tick after the one being played; the worker reposts
     * itself for that instant.
     */
    private long nextActionTime = 0;
    /**
     * NTP offset in milliseconds, subtracted from server times when a remote start arrives; it
     * stays 0 until a query succeeds.
     */
    private long timeOffset = 0;
    /**
     * The worker checks this on every run, so clearing it makes a run that is already posted do
     * nothing.
     */
    public boolean isPlayed = false;
    private boolean soundOn = true;
    private boolean flashOn = false;
    private boolean phoneVibrationOn = false;
    private boolean miBandVibrationOn = false;
    private boolean serverOn = false;
    private boolean clientOn = false;
    private Context context;
    private int soundIdTack;
    private int soundIdTick;
    private Handler handler;
    SoundPool sp;
    private MiBand miBand;

    UDPHelper udpHelperServer;
    UDPHelper udpHelperClient;
    private SimpleNTPServer ntpServer;

    private Runnable worker = new Runnable() {
        public void run() {
            if (isPlayed) {
                // Posting for an absolute instant before doing the tick's work keeps ticks on a
                // fixed grid, so time spent on the outputs does not add drift. With interval 500
                // and a start at t, runs land at t, t+500, t+1000.
                handler.postAtTime(worker, nextActionTime);

                // Handles a list that shrank since the last tick, through removeTakt,
                // setTaktsArray or a start with the last index.
                if (counter >= taktsArray.size())
                    counter = 0;

                Beat beat = taktsArray.get(counter).getBeat();
                Message msg = handler.obtainMessage(MESSAGE_ACTIVE_BAR, counter, 0);
                handler.sendMessage(msg);

                if (serverOn) {
                    // nextActionTime here is still the next tick's instant; the send step
                    // subtracts interval to report the current tick.
                    managerOfClient(counter, beat, nextActionTime);
                }

                if (soundOn) {
                    managerOfSound(beat);
                }

                if (flashOn) {
                    managerOfFlash(beat);
                }
                if (phoneVibrationOn) {
                    managerOfPhoneVibration(beat);
                }

                if (miBandVibrationOn) {
                    managerOfMiBand(beat);
                }

                // The registered actions get every tick, whatever the output toggles are.
                ActionsManager.getInstance().play(beat);

                if (counter < taktsArray.size() - 1)
                    counter++;
                else {
                    counter = 0;
                }
                // The same interval is added each time, so a new setInterval value changes the
                // spacing only after the tick already posted.
                nextActionTime += interval;
            }
        }
    };

    /**
     * Repeats the button-notification request two seconds after the band connects.
     */
    private Runnable sendButtonMiband = new Runnable() {
        @Override
        public void run() {
            miBand.getNotifications(CustomBluetoothProfile.Basic.service, CustomBluetoothProfile.Basic.buttonAlertCharacteristic);
        }
    };

    public ArrayList<Bar> getTaktsArray() {
        return taktsArray;
    }

    /**
     * The worker uses the new list from its next run; the guard there wraps counter if the new
     * list is shorter.
     */
    public void setTaktsArray(ArrayList<Bar> taktsArray) {
        this.taktsArray = taktsArray;
    }

    /**
     * This handler both receives the status messages and schedules the worker, and playerStop
     * removes callbacks only from the current one.
     */
    public void setActiveBarsHandler(Handler h) {
        handler = h;
    }

    public void mibandDisconnected() {
        miBand.disconnected();
    }

    public void setDurationVibrationMiBandFromSettings() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Settings are stored as strings, so a non-numeric value throws NumberFormatException.
        durationTick = Integer.parseInt(sharedPrefs.getString("durationTick", "40"));
        durationTack = Integer.parseInt(sharedPrefs.getString("durationTack", "130"));
        handleButtonMB = sharedPrefs.getBoolean("handleButton", true);
    }

    @SuppressLint("HandlerLeak")
    public BarPlayer(Context context, int numberOfBeats, int bpm) {
        this.context = context;
        this.interval = getTempoFromBPM(bpm);
        handler = new Handler();
        taktsArray.add(new Bar(Beat.Downbeat, interval));

        for (int i = 1; i < numberOfBeats; i++) {
            taktsArray.add(new Bar(Beat.Backbeat, interval));
        }

        setDurationVibrationMiBandFromSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sp = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
                    new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).build();
        } else {
            sp = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        // Downbeats play soundIdTick and backbeats soundIdTack.
        soundIdTick = sp.load(context, R.raw.tik2, 0);
        soundIdTack = sp.load(context, R.raw.tik1, 1);



        miBand = MiBand.getInstance(context);
        // Turns Mi Band status events into this player's message codes on the shared handler. On
        // connect it requests button notifications at once and again two seconds later.
        miBand.setHandlerMiBand(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MiBand.STATUS_DISCONNECT:
                        handler.sendEmptyMessage(MESSAGE_MIBAND_DISCONNECT);
                        break;
                    case MiBand.STATUS_CONNECT:
                        handler.sendEmptyMessage(MESSAGE_MIBAND_CONNECT);
                        handler.postDelayed(sendButtonMiband, 2000);
                        setSendMibandButtonNotification();
                        break;
                    case MiBand.STATUS_BUTTON_CLICK:
                        // The handleButton setting can turn off forwarding of band button presses.
                        if (handleButtonMB)
                            handler.sendEmptyMessage(MESSAGE_MIBAND_CLICK_BUTTON);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void setSendMibandButtonNotification() {
        miBand.getNotifications(CustomBluetoothProfile.Basic.service, CustomBluetoothProfile.Basic.buttonAlertCharacteristic);
    }

    public void setInterval(int bpm) {
        this.interval = getTempoFromBPM(bpm);
        // Only slot 0's tempo changes and the others keep their old value; the new interval
        // reaches clients only through updateRemoteClients.
        this.taktsArray.get(0).setTempo(interval);
    }

    public void setSoundOn() {
        soundOn = true;
    }

    public void setSoundOff() {
        soundOn = false;
    }

    public void setFlashOn() {
        flashOn = true;
    }

    public void setFlashOff() {
        flashOn = false;
    }

    public void setPhoneVibrationOn() {
        phoneVibrationOn = true;
    }

    public void setPhoneVibrationOff() {
        phoneVibrationOn = false;
    }

    public void setMiBandVibrationOn() {
        miBandVibrationOn = true;
    }

    public void setServerOn() {

        serverOn = true;
        // The no-op listener fits a side that only sends. The config goes out once, when the
        // helper is first created. If it can't be created, nothing is sent and server mode stays
        // off.
        if (udpHelperClient == null) {
            try {
                udpHelperClient = new UDPHelper(context, new UDPHelper.BroadcastListener() {
                    @Override
                    public void onReceive(String message, String ip) {

                    }
                });
                udpHelperClient.start();
                sendToRemoteClientsConfigBars(taktsArray);
            } catch (IOException e) {
                e.printStackTrace();
                serverOn = false;
            }
        }
        // Runs on every call, even when the UDP helper already existed.
        startNTPServer();
    }

    /**
     * Call after the pattern changes so that listening clients get the new slot list.
     */
    public void updateRemoteClients() {
        if (serverOn) {
            sendToRemoteClientsConfigBars(taktsArray);
        }
    }

    public void setServerOff() {
        serverOn = false;

        if (udpHelperClient != null) {
            udpHelperClient.end();
            udpHelperClient = null;
        }
        if (ntpServer != null) {
            ntpServer.stop();
            ntpServer = null;
        }
    }

    /**
     * Incoming messages go to remoteMetronomeReceiver. The offset is measured on a background
     * thread, so a start that arrives before it finishes uses the previous timeOffset.
     */
    public void setClientOn() {
        clientOn = true;
        if (udpHelperServer == null) {
            try {
                udpHelperServer = new UDPHelper(context, remoteMetronomeReceiver);
                udpHelperServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        calculateServerTimeOffset();
    }

    public void setClientOff() {
        clientOn = false;
        if (udpHelperServer != null) {
            udpHelperServer.end();
            udpHelperServer = null;
        }
    }

    public void setMiBandVibrationOff() {
        miBandVibrationOn = false;
    }

    /**
     * For example, 120 bpm gives 500 ms; 0 throws ArithmeticException.
     */
    public int getTempoFromBPM(int bpm) {
        return 60000 / bpm;
    }

    public int getBPMFromTempo(long tempo) {
        // Returns 1 instead of dividing by zero; otherwise 500 ms gives 120 and 7000 ms gives 8
        // through integer division.
        if (tempo == 0)
            return 1;
        return (int) (60000 / tempo);
    }

    public void addTakt(int temp) {
        // The value is stored only as the slot's tempo; timing still comes from interval.
        this.taktsArray.add(new Bar(Beat.Backbeat, temp));
    }

    public void removeTakt() {
        // At least one slot always stays, so the Downbeat at index 0 is never removed.
        if (taktsArray.size() > 1)
            this.taktsArray.remove(taktsArray.size() - 1);
    }

    public int size() {
        return this.taktsArray.size();
    }

    public void playerPlay() {
        isPlayed = true;
        counter = 0;
        // The first tick plays as soon as the handler runs the worker, and the next one falls one
        // interval after this moment.
        handler.post(worker);
        nextActionTime = SystemClock.uptimeMillis() + interval;
        Message msg = handler.obtainMessage(MESSAGE_BARPLAYER_START);
        handler.sendMessage(msg);
    }

    private void playerPlay(int counter, long nextTick) {
        isPlayed = true;
        // The sender's counter is the slot it just played, so the client starts one slot later; if
        // that equals the list size, the worker's guard wraps it to 0.
        this.counter = counter + 1;
        // convert the server's wall-clock tick time to local uptime
        long systemUptimeCorrection = System.currentTimeMillis() - SystemClock.uptimeMillis();
        // Turns the server's wall-clock tick into the client's next tick in uptime. With interval
        // 500, a received time of 10000, an offset of 300 and a correction of 4000, the result is
        // 9700 - 4000 + 500 = 6200.
        long playNextTick = (nextTick - timeOffset) - systemUptimeCorrection + interval;
        nextActionTime = playNextTick + interval;
        handler.postAtTime(worker, playNextTick);
    }

    public void playerStop() {
        // Cleared before the callbacks are removed, so a worker run already under way posts
        // nothing that still counts.
        isPlayed = false;
        Message msg = handler.obtainMessage(MESSAGE_BARPLAYER_STOP);
        handler.sendMessage(msg);
        handler.removeCallbacks(worker);

        if (serverOn) {
            sendToRemoteClientsStopPlayer();
        }
    }

    private void managerOfSound(Beat beat) {
        if (beat == Beat.Downbeat)
            sp.play(soundIdTick, 1, 1, 1, 0, 1);
        else
            sp.play(soundIdTack, 1, 1, 1, 0, 1);
    }

    private void managerOfPhoneVibration(Beat beat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Does nothing on devices without a vibrator; downbeats buzz 120 ms and backbeats 60 ms.
        if (vibrator != null && vibrator.hasVibrator()) {
            if (beat == Beat.Downbeat)
                vibrator.vibrate(120);
            else
                vibrator.vibrate(60);
        }
    }

    private void managerOfMiBand(Beat beat) {
        if (beat == Beat.Downbeat) {
            // Ticks are dropped while the band is not connected.
            if (miBand.isConnected)
                miBand.startVibrate(durationTack);
        } else {
            if (miBand.isConnected)
                miBand.startVibrate(durationTick);
        }
    }

    private void managerOfFlash(Beat beat) {
        if (beat == Beat.Downbeat) {
            // Needs the context to be an Activity holding linearLayoutBars; the bar layout fades
            // in from transparent, over 100 ms on downbeats and 300 ms on backbeats.
            final Activity activity = (Activity) this.context;
            final LinearLayout layout = activity.findViewById(R.id.linearLayoutBars);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            layout.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });

                    alphaAnimator.setDuration(100);
                    alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    alphaAnimator.setRepeatCount(0);
                    alphaAnimator.start();
                }
            });

        } else {

            final Activity activity = (Activity) this.context;
            final LinearLayout layout = activity.findViewById(R.id.linearLayoutBars);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            layout.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });

                    alphaAnimator.setDuration(300);
                    alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    alphaAnimator.setRepeatCount(0);
                    alphaAnimator.start();
                }
            });
        }
    }

    private void managerOfClient(int counter, Beat beat, long nextTick) {
        sendToRemoteClientStartPlayer(counter, nextTick);
    }

    // messages: "0;<bars json>" config, "1;<counter>;<time>" start, "2;..." stop
    private UDPHelper.BroadcastListener remoteMetronomeReceiver = new UDPHelper.BroadcastListener() {
        @Override
        public void onReceive(String message, String ip) {
            if (message == null) {
                return;
            }
            // Splitting at each ';' works for the config because Bar's JSON, an enum name and a
            // number, contains none.
            String[] split = message.split(";");
            if (split[0].equals("0") && split.length > 1) {
                String jsonArray = split[1];
                Gson gson = new Gson();
                try {
                    ArrayList<Bar> config = gson.fromJson(jsonArray, new TypeToken<ArrayList<Bar>>(){}.getType());
                    if (config != null) {
                        // The list is only handed to the handler; whoever handles
                        // MESSAGE_REMOTE_CONFIG applies it.
                        Message msg = handler.obtainMessage(MESSAGE_REMOTE_CONFIG, config);
                        handler.sendMessage(msg);
                    }
                } catch (JsonParseException e) {
                    Log.w(TAG, "Invalid remote config", e);
                }
            }
            if (split[0].equals("1") && split.length > 2) {
                // The server sends a start on every tick, so only the first one starts the client,
                // and later ones do not resync it.
                if (!isPlayed) {
                    try {
                        int counter = Integer.parseInt(split[1]);
                        long nextTick = Long.parseLong(split[2]);
                        playerPlay(counter, nextTick);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Invalid remote start message", e);
                    }
                }
            }
            if (split[0].equals("2")) {
                if (isPlayed) {
                    playerStop();
                }
            }
        }
    };

    private void sendToRemoteClientsConfigBars(ArrayList<Bar> config) {
        StringBuilder sb = new StringBuilder();
        sb.append("0;");
        Gson gson = new Gson();
        sb.append(gson.toJson(config));
        try {
            udpHelperClient.send(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendToRemoteClientStartPlayer(int counter, long nextTick) {
        StringBuilder sb = new StringBuilder();
        sb.append("1;");
        sb.append(String.valueOf(counter) + ";");
        long systemUptimeCorrection =  System.currentTimeMillis() - SystemClock.uptimeMillis();
        // nextTick minus interval is the uptime of the tick playing now, turned into wall-clock
        // time. With nextTick 5500, interval 500 and correction 4000, slot 2 gives "1;2;9000".
        sb.append((nextTick - interval) + systemUptimeCorrection);
        try {
            udpHelperClient.send(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendToRemoteClientsStopPlayer() {
        try {
            if (udpHelperClient != null) {
                udpHelperClient.send("2;0");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the NTP server on SNTP_SERVICE_PORT how far its clock is from this one, waiting at most
     * 10 s. A failure leaves timeOffset unchanged.
     * The server's address is the ntp_server setting.
     */
    private void calculateServerTimeOffset() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                NTPUDPClient timeClient = new NTPUDPClient();

                timeClient.setDefaultTimeout(10000);
                TimeInfo timeInfo;

                try {
                    timeClient.open();
                    try {
                        String ntpServer = PreferenceManager.getDefaultSharedPreferences(context).getString("ntp_server", "192.168.49.1");
                        timeInfo = timeClient.getTime(InetAddress.getByName(ntpServer),SNTP_SERVICE_PORT);
                        // computeDetails must run before getDelay and getOffset, which return null
                        // until then.
                        timeInfo.computeDetails();

                        Long delay = timeInfo.getDelay();
                        Long offset = timeInfo.getOffset();

                        timeOffset = offset;
                        Log.i(TAG, "NTP delay: " + delay + " NTP timeOffset: " + offset);


                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                } catch (SocketException exception) {
                    exception.printStackTrace();
                }
                // Also reached after either failure, since both exceptions are caught above.
                timeClient.close();
            }
        });
        t.start();
    }

    /**
     * Serves time to clients that call calculateServerTimeOffset, until setServerOff stops it.
     */
    private void startNTPServer() {
        // Reuses the existing server object, so repeated setServerOn calls start the same instance
        // again.
        if (ntpServer == null)
            ntpServer = new SimpleNTPServer(SNTP_SERVICE_PORT);
        try {
            ntpServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
