/*
 * Runs a metronome's main screen, playing a row of bars through BarPlayer. The player is driven
 * from the tempo seek bar, the bar buttons, the tap button and the switches for sound, flash,
 * phone vibration and MiBand vibration. BarPlayer reports back through a Handler: active bar, band
 * connect and disconnect, remote tap, remote bar list, and start and stop. The activity mirrors
 * those reports into its views and a status notification. Named bar sets in dbBars and the current
 * bar row are stored as Gson JSON in the default shared preferences on pause, and are read back in
 * onCreate and onResume. In free mode a per-second countdown opens the purchase screen, and the
 * result from ClientServerActivity decides which controls stay enabled. barPlayer is built only
 * after the listeners are attached in onCreate, so none of them may be fired from code before that
 * point.
 */
package com.weldebex.app.vibrometronome;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.weldebex.app.vibrometronome.Utils.IntroActivity;
import com.weldebex.app.vibrometronome.Utils.Toaster;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mehdi.sakout.fancybuttons.FancyButton;

public class MainActivity extends AppCompatActivity {

    /**
     * ButterKnife.bind in onCreate fills in every view field below, so they are null until that
     * call and must not be used from field initialisers.
     */
    @BindView(R.id.btnServer)
    ImageButton ibServer;
    @BindView(R.id.btnPlusTakt)
    Button btnPlusTakt;
    @BindView(R.id.btnMinTakt)
    Button btnMinTakt;
    @BindView(R.id.btnPlusTempo)
    Button btnPlusTempo;
    @BindView(R.id.btnMinTempo)
    Button btnMinTempo;
    @BindView(R.id.btnStartStop)
    Button btnStartStop;
    @BindView(R.id.tvTempo)
    TextView tvTempo;
    /**
     * Holds one button per bar, rebuilt by drawBars; the flash switch also animates its height.
     */
    @BindView(R.id.linearLayoutBars)
    LinearLayout linearLayout;
    @BindView(R.id.sbTempo)
    SeekBar sbTempo;

    @BindView(R.id.tvActiveBar)
    TextView tvActiveBar;
    @BindView(R.id.swSound)
    Switch swSound;
    @BindView(R.id.swPhoneVibration)
    Switch swPhoneVibration;
    @BindView(R.id.swMiBandVibration)
    Switch swMibandVibration;
    @BindView(R.id.ivSetMiband)
    ImageView ivSetMiband;
    @BindView(R.id.swLight)
    Switch swLight;
    @BindView(R.id.ibMenu)
    ImageButton ibMenu;
    @BindView(R.id.tvBarsSize)
    TextView tvBarSize;
    @BindView(R.id.tvTapStatus)
    TextView tvTapStatus;
    @BindView(R.id.btnTap)
    ImageButton btnTap;
    @BindView(R.id.ibMenuSave)
    ImageButton ibMenuSave;
    @BindView(R.id.tvClientServerStatus)
    TextView tvClientServerStatus;
    @BindView(R.id.btnStore)
    ImageView btnStore;

    /**
     * Default shared preferences, assigned in onCreate; this class reads and writes the keys
     * "buyed", "firstrun" and "miband" as well as the two JSON keys below.
     */
    SharedPreferences sPref;
    /**
     * onPause stores the current bar row under this key as a JSON array, and resumeLastConfig
     * reads it back through getBarList.
     */
    private final String KEY_PREFERENCES_LASTCONFIG = "temp_save";
    /**
     * Read only once, when BarPlayer is built in onCreate; after that the bar count comes from
     * barPlayer.size().
     */
    int arraySize = 3;   // значение по умолчанию 3 такта
    /**
     * Fetched during field initialisation, so MiBand receives the activity before onCreate has
     * run.
     */
    private MiBand miBand= MiBand.getInstance(this);
    /**
     * Null while no reconnect timer runs; startTimerForceMiband and stopTimerForceMiband test and
     * reset it, so at most one such timer exists.
     */
    Timer forceTimer;
    /**
     * Null whenever the purchase countdown is not scheduled; startPayMessageNewTimer checks it, so
     * repeated onResume calls do not stack timers.
     */
    Timer payTimer;
    /**
     * Filled by searchBLEDevices only while it is empty, and not cleared here, so the first scan's
     * addresses are reused by later connects and passed to MibandSetingsActivity.
     */
    private List<String> deviceAddresses= new ArrayList<String>();
    private boolean isConnected = false;
    /**
     * Named bar sets keyed by the text typed in the save dialog; onCreate replaces this map with
     * the one read from preferences when one is stored.
     */
    private Map<String, ArrayList<Bar>> dbBars = new Hashtable<>();
    private boolean isBuyed = false;
    /**
     * onPause and every save or delete store dbBars under this key as a JSON object.
     */
    private final String KEY_PREFERENCES_DATA = "data";
    BarPlayer barPlayer;
    // каждые 5 минут появляется окно с объявлением to buy
    private int timeSecondToPayDialog=60*5;

    /**
     * These flags copy the last answer of ClientServerActivity and are handed back to it as extras
     * the next time it opens.
     */
    private boolean clientStarted=false;
    private boolean serverStarted=false;
    /**
     * Loaded in onCreate for every user; it is shown only when the MiBand switch is turned on in
     * free mode.
     */
    private InterstitialAd interstitialad;
    private AdView adView;

    // в зависимости от нажатой кнопки изменяем цвет звучания соответствующего такта
    View.OnClickListener listenerTaktClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FancyButton btn = ((FancyButton) v);
            // Each bar button's text is its 1-based position, set in drawBars, so subtracting 1
            // gives the index in the player's bar list.
            int numberTakt = Integer.valueOf(String.valueOf(btn.getText()));
            // changeTikTack flips this bar's beat. drawBars then repaints the row so the button
            // colour follows, and sends the changed row to remote clients.
            barPlayer.getTaktsArray().get(numberTakt - 1).changeTikTack();
            drawBars();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From here on the @BindView fields and @OnClick methods are wired up.
        ButterKnife.bind(this);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        sPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Загрузка баннера и интестишла
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // The interstitial request is made whether or not the app is bought; only showing it later
        // is gated on "buyed".
        interstitialad = new InterstitialAd(this);
        interstitialad.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialad.loadAd(adRequest);
        // баннер для бесплатной версии
        if (sPref.getBoolean("buyed", false)==false)
        {
            // The banner is created in code and added to the R.id.adView container only in free
            // mode, so adView stays null in a bought copy.
            adView = new AdView(this);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adView.setAdSize(AdSize.BANNER);
            LinearLayout layout = findViewById(R.id.adView);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
            layout.addView(adView);
        }

        // менeм ориентацию экрана только на портретную
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // The label is filled once by hand because the listener below runs only when the progress
        // changes.
        tvTempo.setText(String.valueOf(sbTempo.getProgress()));
        // изменяем значение темпа
        sbTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 is raised to 1 before it reaches the player and the label. For
                // example, pressing minus at 1 moves the bar to 0, but the tempo applied and shown
                // is 1.
                progress = progress == 0 ? 1 : progress;
                barPlayer.setInterval(progress);
                tvTempo.setText(String.valueOf(progress));

                // при малом темпе (меньше 30) перезапускаем проигрывание
                // после изменения интервала
                if (progress<30 && barPlayer.isPlayed) {
                    barPlayer.playerStop();
                    barPlayer.playerPlay();
                }
                // Если подключены телефоны  то отправим данные телефонам
                barPlayer.updateRemoteClients();
            }
        });


        ibServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the network screen opens. Its answer returns to
                // onActivityResult under ClientServerActivity.REQUEST_CODE.
                barPlayer.playerStop();
                Intent intentServer = new Intent (getApplicationContext(), ClientServerActivity.class);
                intentServer.putExtra(ClientServerActivity.EXTRA_SERVER_STARTED_KEY, serverStarted);
                intentServer.putExtra(ClientServerActivity.EXTRA_CLIENT_STARTED_KEY, clientStarted);
                startActivityForResult(intentServer, ClientServerActivity.REQUEST_CODE);
            }
        });

        ibMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButtonMenu();
            }
        });

        ibMenuSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButtonMenuSave();
            }
        });

        btnStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayDialog();
            }
        });

        // основные тумблеры
        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // если ВКЛ

                    barPlayer.setSoundOn();

                } else { // если ВЫКЛ

                    barPlayer.setSoundOff();
                }
            }
        });

        swLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // анимация для появления мигания и сокращения высоты экрана
                final ValueAnimator valueAnimator = ValueAnimator.ofInt(120, 1800);
                valueAnimator.setDuration(1000);
                valueAnimator.setRepeatCount(0);

                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
                        layoutParams.height = (int) valueAnimator.getAnimatedValue();
                        linearLayout.setLayoutParams(layoutParams);
                    }

                });
                if (isChecked) { // если ВКЛ
                    valueAnimator.start();
                    barPlayer.setFlashOn();
                } else { // если ВЫКЛ
                    valueAnimator.reverse();
                    barPlayer.setFlashOff();
                }
            }
        });

        swPhoneVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // если ВКЛ
                    barPlayer.setPhoneVibrationOn();
                } else { // если ВЫКЛ
                    barPlayer.setPhoneVibrationOff();
                }
            }

        });

        swMibandVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // если ВКЛ
                    // Turning on shows the band settings icon, arms band vibration in the player
                    // and then looks for and connects a band. Turning off disarms it, hides the
                    // icon and stops the reconnect timer.
                    ivSetMiband.setVisibility(View.VISIBLE);
                    barPlayer.setMiBandVibrationOn();
                    miBandStartConnected();
                    // показываем интерстишл-окно
                    if (sPref.getBoolean("buyed", false)==false)
                        interstitialad.show();
                } else { // если ВЫКЛ
                    barPlayer.setMiBandVibrationOff();
                    ivSetMiband.setVisibility(View.GONE);
                    stopTimerForceMiband();
                }
            }
        });

        // инициализация начального набора тактов
        barPlayer = new BarPlayer(MainActivity.this, arraySize, sbTempo.getProgress());
        // The count label is taken from the player rather than arraySize, the same source later
        // add and remove updates use.
        tvBarSize.setText(String.valueOf(barPlayer.size()));

        // The active bar message carries a 0-based index in arg1, shown 1-based. The remote config
        // carries a bar list in obj.
        barPlayer.setActiveBarsHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The Handler is created on the main thread in onCreate, so every case runs on the
                // UI thread and may touch views directly.
                switch (msg.what) {
                    case BarPlayer.MESSAGE_ACTIVE_BAR:
                        int index = msg.arg1;
                        // arg1 is 0-based, so the first bar arrives as 0 and is shown as "1".
                        index++;
                        tvActiveBar.setText(String.valueOf(index));
                        // Each active-bar message restarts the fade animation, whose end listener
                        // hides the label again.
                        showBarCounter();
                        break;
                    case BarPlayer.MESSAGE_MIBAND_CONNECT:
                        Toast.makeText(MainActivity.this, "MiBand connected", Toast.LENGTH_SHORT).show();
                        break;
                    case BarPlayer.MESSAGE_MIBAND_DISCONNECT:
                        Toast.makeText(MainActivity.this, "There is no connection with MiBand. Launch the MiFit and synchronize the bracelet", Toast.LENGTH_SHORT).show();
                        break;
                    case BarPlayer.MESSAGE_MIBAND_CLICK_BUTTON:
                        // нажатие на кнопку TAP с удаленного пульта по сети
                        clickOnTap();
                        break;
                    case BarPlayer.MESSAGE_REMOTE_CONFIG:
                        // установка конфигурации пришедшей при изменении удаленным пультом
                        ArrayList<Bar> bars = (ArrayList<Bar>) msg.obj;
                        // The remote list goes through the same path as loading a saved set, so
                        // tempo, count label and buttons are all refreshed.
                        setConfigFromArrayBars(bars);
                        break;
                    case BarPlayer.MESSAGE_BARPLAYER_START:
                        // создаем постоянное уведомление пользователю
                        createNotifyMessage();
                        break;
                    case BarPlayer.MESSAGE_BARPLAYER_STOP:
                        // убираем постоянное уведомление пользователю
                        removeNotifyMessage();
                        break;
                }
            }
        });

        // The first draw happens after the handler is set, and it also pushes the initial row to
        // remote clients.
        drawBars();

        // Check to see if this is the first time the app has been launched
        if (sPref.getBoolean("firstrun", true)) {
            // The flag is cleared right after the intro is launched, so it is shown on the first
            // create only.
            startActivity(new Intent(this, IntroActivity.class));
            sPref.edit().putBoolean("firstrun", false).apply();
        }

        // getHashMap returns null when nothing has been saved yet, and the empty default map is
        // then kept.
        HashMap<String, ArrayList<Bar>> savedSets = getHashMap(KEY_PREFERENCES_DATA);
        if (savedSets != null) {
            dbBars = savedSets;
        }

    }



    // главный диалог для управления кнопками меню
    @SuppressLint("RestrictedApi")
    private void clickButtonMenu() {
        PopupMenu popupMenu = new PopupMenu(this, ibMenu);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Each handled item returns true to consume the click; an unknown id returns
                    // false.
                    case R.id.buyProVersion:
                        Intent intentPay = new Intent(getApplicationContext(), PayActivity.class);
                        startActivity(intentPay);
                        return true;
                    case R.id.goToPlayMarket:
                        launchMarket();
                        return true;
                    case R.id.feedback:
                        sendFeedback();
                        return true;
                    case R.id.share:
                        shareApp();
                        return true;
                    case R.id.info:
                        Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
                        startActivity(intent);
                        return true;
                    case R.id.exit:
                        // finish runs the normal teardown first, including onPause saving, and
                        // then the process is ended.
                        finish();   // вызываем разрушение в жизненном цикле активити
                        System.exit(0);     // закрываем приложение
                        return true;
                    default:
                        return false;
                }
            }
        });
        // The popup is shown through MenuPopupHelper instead of popupMenu.show() so that
        // setForceShowIcon can draw the item icons; this helper is a restricted support-library
        // class, hence the lint suppression.
        MenuPopupHelper menuHelper= new MenuPopupHelper( this, (MenuBuilder) popupMenu.getMenu(), ibMenu );
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    // диалог для управления кнопками сохранения и загрузки в меню
    @SuppressLint("RestrictedApi")
    private void clickButtonMenuSave() {
        PopupMenu popupMenu = new PopupMenu(this, ibMenuSave);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_menu_save, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // In free mode any item in this menu opens the purchase screen and returns false,
                // so save, load and delete work only once "buyed" is true.
                if (sPref.getBoolean("buyed", false)==false){
                    // запускаем для версии Lite вызов окна onetime покупки
                    Intent intentPay = new Intent(getApplicationContext(), PayActivity.class);
                    startActivity(intentPay);
                    return false;
                }

                switch (item.getItemId()) {
                    case R.id.save_bar:
                        saveNewBarInBaseDialog();
                        return true;
                    case R.id.load_bar:
                        loadBarFromDBDialog();
                        return true;
                    case R.id.delete_bar:
                        delBarFromDBDialog();
                        return true;
                    default:
                        return false;
                }
            }
        });
        MenuPopupHelper menuHelper= new MenuPopupHelper( this, (MenuBuilder) popupMenu.getMenu(), ibMenuSave );
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    // отсылаем письмо с отзывом
    private void sendFeedback(){
        // The message/rfc822 type limits the chooser to mail apps; if no app can take the intent,
        // a toast is shown instead of the activity crashing.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback on the program Vibro Metronome");

        try {
            startActivity(Intent.createChooser(email, "Send feedback..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }



    // процедуры запускаемые при старте основной программы
    @Override
    protected void onResume() {
        super.onResume();
        // если тумблер MIBand нажат, то попробуем установить соединение
        if (swMibandVibration.isChecked()){
            miBandStartConnected();
        }

        // устанавливаем длительность вибрации MiBand из настроек
        barPlayer.setDurationVibrationMiBandFromSettings();

        // Free mode restarts the countdown and shows the store icon. A bought copy hides the icon
        // and restores the last saved bar row, so the last configuration is restored only in the
        // bought branch.
        if (sPref.getBoolean("buyed", false)==false) {
            startPayMessageNewTimer();
            btnStore.setVisibility(View.VISIBLE);
        } else{
            btnStore.setVisibility(View.GONE);
            resumeLastConfig();}
    }

    // загрузка последней конфигурации из предпочтений
    private void resumeLastConfig() {
        // Null when nothing has been stored under the key, in which case the current row is left
        // as it is.
        List<Bar> lastBars = getBarList(KEY_PREFERENCES_LASTCONFIG);
        if (lastBars != null) {
            setConfigFromArrayBars(lastBars);
        }
    }

    private void miBandStartConnected() {
        // проверяем что вообще включен BT
        BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, 1);
        }
        // определяем MIBAND'ы для последующих соединений
        if (deviceAddresses.size()>0){
            initMiband();
            isConnected=true;
        } else {
            searchBLEDevices();
            if (deviceAddresses.size()>0){
                initMiband();
                isConnected = true;
            } else {
                isConnected = false;
            }
        }
        // если устройства не найдены, показываем подсказку
        if (deviceAddresses.size()==0) {
            Toaster.showMessage(this, getString(R.string.launch_Mi_Fit));
        }
    }


    ////////////////////////////// Timer Begin Pay //////////////////////////////////
    private void startPayMessageNewTimer() {
        // A timer is created only when none runs. Its task fires first after 1000 ms and then
        // every 1000 ms on the Timer thread, so the body is posted with runOnUiThread because it
        // changes views.
        if (payTimer==null) {
            payTimer = new Timer();
            payTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // At 0 the purchase screen opens, and showPayDialog also cancels this
                            // timer. The count resets to 300, playback stops and the labels show
                            // the stopped state. This same tick then lowers the count to 299,
                            // where the next countdown starts once onResume schedules a new timer.
                            if (timeSecondToPayDialog < 1) {
                                showPayDialog();
                                timeSecondToPayDialog = 60 * 5;
                                barPlayer.playerStop();
                                btnStartStop.setText("Start");
                                tvActiveBar.setText("STOP");
                                payTimer = null;
                            }
                            // Trace: the store icon bounces on the ticks that see 5, 4, 3, 2 and
                            // 1, the five seconds before the screen opens. The tick that sees 0
                            // resets the count first, so it does not bounce.
                            if (timeSecondToPayDialog < 6) {
                                doBounceAnimation(btnStore);
                            }
                            timeSecondToPayDialog--;
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    /**
     * Reached from the countdown and from the store icon. It cancels the countdown so it cannot
     * fire while the purchase screen is up, stops the band's vibration plan and opens PayActivity.
     */
    private void showPayDialog() {
        stopPayTimer();
        miBand.stopVibroPlan();
        Intent intentPay = new Intent(MainActivity.this, PayActivity.class);
        startActivity(intentPay);


    }

    /**
     * Does nothing when no timer runs. Clearing the field lets startPayMessageNewTimer create a
     * fresh timer later.
     */
    private void stopPayTimer() {
        if (payTimer != null) {
            payTimer.cancel();
            payTimer = null;
        }
    }

    private void doBounceAnimation(View targetView) {
        // The view is moved 25 px to the left and back over one second, after a 0.4 s delay; -0 is
        // the same start value as 0.
        ObjectAnimator translation = ObjectAnimator.ofFloat(targetView,
                "translationX", -0,-25,0);
        translation.setStartDelay(400);
        translation.setDuration(1000);
        translation.start();

    }
    ////////////////////////////// Timer End Pay //////////////////////////////////////

    private void startTimerForceMiband() {
        // At most one reconnect timer runs. After 1 s it calls forceConnection every 10 s until
        // the Mi Band switch is turned off or the screen is destroyed.
        if (forceTimer==null) {
            forceTimer = new Timer();
            forceTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // forceConnection runs on the Timer's background thread, not on the UI thread.
                    miBand.forceConnection();
                }
            }, 1000, 10000);
        }
    }

    private void stopTimerForceMiband() {
        if (forceTimer != null) {
            forceTimer.cancel();
            forceTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Only the reconnect timer is stopped here; the pay countdown was already cancelled in
        // onPause.
        super.onDestroy();
        stopTimerForceMiband();
    }

    /**
     * Only devices already connected over GATT and reporting the LE type are collected, and their
     * addresses are appended to the existing list without clearing it.
     */
    private void searchBLEDevices(){
        BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> deviceList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice connectedBTDevice : deviceList){
            // Dual-mode and classic devices in the connected list are skipped.
            if (connectedBTDevice.getType()==BluetoothDevice.DEVICE_TYPE_LE)
                this.deviceAddresses.add(connectedBTDevice.getAddress());
        }
    }

    private void initMiband(){
        // An address stored under "miband" takes priority. Only when none is stored is the first
        // found address chosen and written with commit, which saves synchronously. The caller must
        // ensure deviceAddresses is not empty, because get(0) on an empty list throws.
        String macClient = sPref.getString("miband","");
        if (macClient.isEmpty()){

            sPref.edit().putString("miband", this.deviceAddresses.get(0)).commit();
            macClient = this.deviceAddresses.get(0);
        }
        miBand.setMACclient(macClient);
        miBand.initializeBTAdapter();
        // The periodic reconnect timer starts only when startConnecting reports true.
        if (miBand.startConnecting()){
            startTimerForceMiband();
        }
    }

    // отрисовка кнопок тактов
    private void drawBars() {
        // The row is rebuilt from scratch on each call: all buttons are removed, and one
        // FancyButton per bar is added with its 1-based number as text, which listenerTaktClick
        // parses back into an index.
        ArrayList<Bar> takt = barPlayer.getTaktsArray();
        // очищаем ячейки
        linearLayout.removeAllViews();

        for (int i = 0; i < takt.size(); i++) {
            FancyButton button = new FancyButton(this);
            button.setRadius(90);
            button.setMinimumHeight(105);
            button.setMinimumWidth(105);
            LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layParam.setMargins(10, 10, 10, 10);
            String s = String.valueOf(i + 1);
            // Backbeat bars are drawn light blue and every other beat dark blue, so a change made
            // by changeTikTack shows after the redraw.
            if (takt.get(i).getBeat() == Beat.Backbeat) {
                button.setBackgroundColor(getResources().getColor(R.color.color_blue_light));
            } else {
                button.setBackgroundColor(getResources().getColor(R.color.color_blue_dark));
            }
            button.setText(s);
            button.setOnClickListener(listenerTaktClick);
            linearLayout.addView(button, layParam);
        }

        // Если подключены телефоны  то отправим данные телефонам
        barPlayer.updateRemoteClients();
    }


    // запуск или остановка проигрывания at клике по кнопке
    @OnClick(R.id.btnStartStop)
    public void clickStartStop() {
        // Playback is toggled on barPlayer.isPlayed; stopping also puts "STOP" on the active bar
        // label and runs its fade.
        if (!barPlayer.isPlayed) {
            barPlayer.playerPlay();
            // label
            btnStartStop.setText("Stop");
        } else {
            barPlayer.playerStop();
            // label
            btnStartStop.setText("Start");
            tvActiveBar.setText("STOP");
            showBarCounter();
        }
        // Resetting the tap state drops any half-finished tap sequence, so the next tap starts a
        // new one. A pending tapTimer only resets the counter again.
        clickTapCounter = 0;
    }

    // минус 1 из темпа
    @OnClick(R.id.btnMinTempo)
    public void clickMinusTempo() {
        // SeekBar clamps the value to its range, so minus at 0 leaves the progress unchanged and
        // the listener is not called. Any real change runs onProgressChanged, which applies the
        // tempo.
        int progress = sbTempo.getProgress();
        sbTempo.setProgress(--progress);
    }

    // плюс 1 к темпу
    @OnClick(R.id.btnPlusTempo)
    public void clickPlusTempo() {
        int progress = sbTempo.getProgress();
        sbTempo.setProgress(++progress);
    }

    // удаляем фиджет такта
    @OnClick(R.id.btnMinTakt)
    public void clickMinusTakt() {
        // After the bar count changes, the count label and the buttons are refreshed from
        // barPlayer.
        barPlayer.removeTakt();
        tvBarSize.setText(String.valueOf(barPlayer.size()));
        drawBars();
    }

    // добавляем фиджет такта
    @OnClick(R.id.btnPlusTakt)
    public void clickPlusTakt() {
        // The new bar receives the seek bar's current value as its tempo argument.
        barPlayer.addTakt(sbTempo.getProgress());
        tvBarSize.setText(String.valueOf(barPlayer.size()));
        drawBars();
    }

    // анимация номера такта
    private void showBarCounter() {
        // The listener is attached right after the animation starts; it still receives the end
        // callback because the animation runs on later frames.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        tvActiveBar.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tvActiveBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    // состояние кнопки Tap для режима tap
    private long mLastClickTime = 0;
    /**
     * mLastClickTime keeps the time of the first tap in a sequence, and mCurrentClickTime the time
     * of the latest tap, both from elapsedRealtime in ms.
     */
    private long mCurrentClickTime = 0;
    /**
     * 0 means idle, 1 means one tap seen, and 2 means a slow second tap seen. The third tap, a
     * double tap, tapTimer or the start/stop button sets it back to 0.
     */
    private int clickTapCounter = 0;

    @OnClick(R.id.btnTap)
    public void clickTap() {

        // The on-screen button and the remote tap message both go through clickOnTap, so they
        // share one tap state.
        clickOnTap();
    }
    private void clickOnTap()
    {
        // click one
        if (clickTapCounter == 0) {
            // The first tap stores its time, shows the hint and schedules tapTimer to reset the
            // sequence if it is not finished within 3.3 s.
            mLastClickTime = SystemClock.elapsedRealtime();
            tvTapStatus.setText(R.string.clickHint);
            clickTapCounter++;
            tapHandler.postDelayed(tapTimer, 3300);
        } // click two
        else if (clickTapCounter == 1) {
            mCurrentClickTime = SystemClock.elapsedRealtime();
            long clickElapsedTime = mCurrentClickTime - mLastClickTime;

            // A second tap within 280 ms of the first is a double tap and toggles playback. A
            // slower second tap moves the state to 2 without updating mLastClickTime, so the third
            // tap is measured from the first.
            if (clickElapsedTime < 280) { // двойной клик - запуск или остановка

                if (barPlayer.isPlayed == false) {
                    btnStartStop.setText("STOP");
                    barPlayer.playerPlay();
                } else {
                    barPlayer.playerStop();
                    // label
                    btnStartStop.setText("START");
                    tvActiveBar.setText("STOP");
                    showBarCounter();
                }
                tapHandler.removeCallbacks(tapTimer);
                clickTapCounter = 0;
                tvTapStatus.setText("");
                // go to two tap
            } else {
                clickTapCounter++;

            }

        } else if (clickTapCounter == 2) { // it is get interval
            mCurrentClickTime = SystemClock.elapsedRealtime();
            long clickElapsedTime = mCurrentClickTime - mLastClickTime;
            // The time from the first to the third tap spans two beats, hence the doubling. Taps
            // at 0, 500 and 1000 ms give 60000 / 1000 = 60, doubled to 120 BPM. Reaching this
            // branch needs at least 280 ms between the first two taps, so the divisor is never 0.
            long tempo = 60 * 1000 / clickElapsedTime;
            tempo = tempo * 2;
            barPlayer.playerStop();
            barPlayer.setInterval((int) tempo);
            sbTempo.setProgress((int) tempo);
            btnStartStop.setText("STOP");
            barPlayer.playerPlay();
            clickTapCounter = 0;
            tapHandler.removeCallbacks(tapTimer);
            tvTapStatus.setText("");
        }


    }

    /**
     * Created during field initialisation on the main thread, so tapTimer runs on the UI thread
     * and may clear the status label.
     */
    private Handler tapHandler = new Handler();
    Runnable tapTimer = new Runnable() {
        @Override
        public void run() {
            // Runs 3.3 s after a first tap unless it was removed earlier, and it returns the tap
            // sequence to idle.
            clickTapCounter = 0;
            tvTapStatus.setText("");
        }
    };




    // функция сохранения параметров при паузе
    @Override
    protected void onPause() {
        super.onPause();
        // The countdown only runs while this screen is in front; onResume starts it again.
        stopPayTimer();
        // сохранение баз
        saveHashMap(KEY_PREFERENCES_DATA, dbBars);   // сохранение БД
        // Both stores go through saveHashMap although the second value is a list; Gson serialises
        // either, and getBarList reads the list back.
        saveHashMap(KEY_PREFERENCES_LASTCONFIG, barPlayer.getTaktsArray());   // состояние тактов при паузе
    }

    /**
     * Any object is serialised with Gson and stored under key; apply writes to disk
     * asynchronously, so the stored value may reach disk after this returns.
     */
    public void saveHashMap(String key, Object obj) {
        SharedPreferences.Editor editor = sPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * With the empty default, Gson returns null, so callers must check for null. The TypeToken
     * gives Gson the generic type it needs to rebuild a HashMap of ArrayList of Bar.
     */
    public HashMap<String, ArrayList<Bar>> getHashMap(String key) {
        Gson gson = new Gson();
        String json = sPref.getString(key, "");
        Type type = new TypeToken<HashMap<String, ArrayList<Bar>>>() {}.getType();
        return gson.fromJson(json, type);
    }

    // специальный метод для извлечения списка тактов
    public ArrayList<Bar> getBarList(String key) {
        // Same as getHashMap but rebuilds a plain bar list; it also returns null when the key is
        // missing.
        Gson gson = new Gson();
        String json = sPref.getString(key, "");
        Type type = new TypeToken<ArrayList<Bar>>() { }.getType();
        return gson.fromJson(json, type);
    }


    /////////// баз по сохранению и загрузке совокупности данных ввиде списка (ArrayList) ////////////
    private void saveNewBarInBaseDialog() {
        // Shows a name prompt and, on save, stores a copy of the current row under that name in
        // dbBars and in preferences.
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.saveBars);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.save_dialog, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The name is used as typed; a name that already exists is overwritten by the put
                // below.
                EditText name = dialogView.findViewById(R.id.name_new_bar);
                // первод тактов из формата фиджет в цифры
                ArrayList<Bar> list = new ArrayList<>();
                ArrayList<Bar> array = barPlayer.getTaktsArray();
                // Each bar is copied into a new Bar with the same beat and tempo, so later changes
                // to the live row's Bar objects do not alter the stored set.
                for (Bar bar : array) {
                    list.add(new Bar(bar.getBeat(), bar.getTempo()));
                }
                // добавление данных в базу данных банков
                dbBars.put(String.valueOf(name.getText()), list);
                // сохраняем в пейсы
                saveHashMap(KEY_PREFERENCES_DATA, dbBars);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    // функция установки конфигурации из массива(списка) баров
    public void setConfigFromArrayBars(List<Bar> bars) {

        // The player receives a new list holding the same Bar objects, so adding or removing bars
        // on the row leaves the caller's list unchanged.
        barPlayer.setTaktsArray(new ArrayList<>(bars));
        // The seek bar is set from the first bar's tempo through getBPMFromTempo, so the list must
        // hold at least one bar. Moving the seek bar also runs its listener, which applies that
        // tempo to the player.
        sbTempo.setProgress(barPlayer.getBPMFromTempo(bars.get(0).getTempo()));
        tvBarSize.setText(String.valueOf(bars.size()));
        drawBars();
    }

    private void loadBarFromDBDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.loadBar);
        // The keys are copied into an array so the clicked index maps back to a name; their order
        // follows the map's iteration order.
        final String[] items = dbBars.keySet().toArray(new String[0]);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // делаем остановку, иначе индикацию активного бара начнем неправилно отображать с конца
                barPlayer.playerStop();
                // выполняется при нажатии на ячейку списка
                List<Bar> bars = dbBars.get(items[item]);
                // Playback was stopped first, so the active bar display restarts from the first
                // bar of the loaded set.
                setConfigFromArrayBars(bars);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void delBarFromDBDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.which_setlist_to_remove);
        // The key array is final so the confirmation dialog can still resolve the clicked index to
        // its name.
        final String[] items = dbBars.keySet().toArray(new String[0]);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                // выполняется при нажатии на ячейку списка
                AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                ab.setTitle(R.string.is_remove_sel_item);
                ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // удаление и сохранение обновленной базы данных банков
                        dbBars.remove(items[item]);
                        // The removal is saved at once rather than waiting for onPause.
                        saveHashMap(KEY_PREFERENCES_DATA, dbBars);
                    }
                });
                ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ab.show();

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    //////////////////////////////////////////////////////////////////

    private void launchMarket() {
        // Opens this package's store page through a market: URI; if no app handles it, a toast is
        // shown instead of crashing.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    // обрабатываем нажатие клавиши MiBand Вибро вкл
    public void clickSetMiBand(View view) {
        // все выключаем перед тем как переходить в другой экран
        barPlayer.playerStop();
        // Unchecking the switch runs its listener, which also disarms band vibration, hides the
        // icon and stops the reconnect timer. The known addresses go to the settings screen as the
        // "mibands" extra.
        barPlayer.mibandDisconnected();
        swMibandVibration.setChecked(false);
        Intent intent = new Intent(this, MibandSetingsActivity.class);
        String[] addresses = deviceAddresses.toArray(new String[deviceAddresses.size()]);
        intent.putExtra("mibands", addresses);
        startActivity(intent);
    }

    private void createNotifyMessage() {
        // The notification uses the fixed id 1, so each start replaces the previous one and
        // removeNotifyMessage cancels the same entry.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder
                .setContentTitle("VibroMetronome")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentText("Metronome running")
                .setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = mBuilder.build();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, notification);
    }

    private void removeNotifyMessage() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }


    ////////////////////////////// Server - Client ///////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer from ClientServerActivity changes state; otherwise the previous
        // flags stay. The server call runs before the client call and both set the start and tap
        // buttons, so the client branch decides their final state. With both off they end enabled;
        // with the client on they end disabled.
        if (resultCode == RESULT_OK) {
            if (requestCode == ClientServerActivity.REQUEST_CODE) {
                serverStarted = data.getBooleanExtra(ClientServerActivity.EXTRA_SERVER_STARTED_KEY, false);
                clientStarted = data.getBooleanExtra(ClientServerActivity.EXTRA_CLIENT_STARTED_KEY, false);
                if (serverStarted){
                    barPlayer.setServerOn();
                    interfaceServer(true);
                } else  {
                    barPlayer.setServerOff();
                    interfaceServer(false);
                }
                if (clientStarted){
                    barPlayer.setClientOn();
                    interfaceClient(true);
                } else {
                    barPlayer.setClientOff();
                    interfaceClient(false);
                }
                // для обнуления надписей
                if (!serverStarted & !clientStarted){
                    // The label is cleared only when both roles are off. When both are on, the
                    // client text set last replaces the server text.
                    tvClientServerStatus.setText("");
                }
            }
        }
    }

    /**
     * Server mode enables start and tap; turning it off disables them, although
     * interfaceClient(false) run right after re-enables them.
     */
    private void interfaceServer(boolean is){
        if (is){
            Toast.makeText(this, "SERVER STARTED", Toast.LENGTH_LONG).show();
            tvClientServerStatus.setText(R.string.server_metronome);
            tvClientServerStatus.setTextColor(ContextCompat.getColor(this, R.color.text_client_server_info));
            // только в случае сервера можно запускать сам процесс метрономы
            btnStartStop.setEnabled(true);
            btnTap.setEnabled(true);
        } else {
            // в другие случаях заблокировать можно процесс метрономы
            btnStartStop.setEnabled(false);
            btnTap.setEnabled(false);
        }
    }

    /**
     * Client mode locks every tempo and bar control as well as start and tap, so the local row
     * changes only through remote config messages.
     */
    private void interfaceClient(boolean is){
        if (is){
            Toast.makeText(this, "Client connected", Toast.LENGTH_LONG).show();
            tvClientServerStatus.setText(R.string.client_metronome);
            tvClientServerStatus.setTextColor(ContextCompat.getColor(this, R.color.text_client_server_info));

            btnPlusTakt.setEnabled(false);
            btnMinTakt.setEnabled(false);
            btnPlusTempo.setEnabled(false);
            btnMinTempo.setEnabled(false);
            sbTempo.setEnabled(false);
            // в других случаях заблокировать можно процесс метрономы
            btnStartStop.setEnabled(false);
            btnTap.setEnabled(false);
        } else {
            // иниче разблокировуемся
            btnStartStop.setEnabled(true);
            btnTap.setEnabled(true);

            btnPlusTakt.setEnabled(true);
            btnMinTakt.setEnabled(true);
            btnPlusTempo.setEnabled(true);
            btnMinTempo.setEnabled(true);
            sbTempo.setEnabled(true);
        }
    }


    private void shareApp()
    {
        try {
            // Shares a plain-text invitation through the system chooser; any exception raised
            // while building or launching it is swallowed.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "I use Vibro Metronome try and you");
            String sAux = "\nVibro Metronome\n\n";
            sAux += "https://play.google.com/store/apps/details?id=com.weldebex.app.vibrometronome";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "choose one"));
        } catch(Exception e) {
        }
    }
}
