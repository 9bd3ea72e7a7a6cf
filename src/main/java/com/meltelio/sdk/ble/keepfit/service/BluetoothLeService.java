package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.PowerManager;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import com.meltelio.sdk.ble.keepfit.service.bean.AncsItem;
import com.meltelio.sdk.ble.keepfit.service.utils.FtpDownloadTask;
import com.meltelio.sdk.ble.keepfit.service.utils.RetryManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothLeService extends Service {

    // A runnable that can be given string arguments before it is run.
    public interface ArgsRunnable extends Runnable {
        /**
         * Returns an ArgsRunnable, so the call can be chained straight into run, as in
         * task.withArgs("a").run().
         */
        ArgsRunnable withArgs(String... args);
    }

    public static final String TAG = "BluetoothLeService";
    /**
     * Static fields belong to the class, not to one service instance. Every instance shares them,
     * and their values outlive a destroyed and recreated service while the process stays alive.
     */
    private static int bleState;
    private static int gattStatus;
    /**
     * 15000 ms is 15 seconds.
     */
    private static final long TIMEOUT_MS = 15000L;
    /**
     * 10000 ms is 10 seconds.
     */
    private static final long RETRY_INTERVAL_MS = 10000L;
    private static Handler scanHandler;
    private static Runnable scanRunnable;
    private static Handler reconnectHandler;
    private static Runnable reconnectRunnable;
    private Runnable stopLeDeviceRunnable;
    private Runnable cmdRunnable;
    private FtpDownloadTask bleHelper;
    private String reconnectAddress;
    protected IServiceCallback serviceCallback;
    private int ancsPacketCount;
    private StringBuilder logBuilder;
    protected String lastDeviceName;
    private ScanCallback scanCallback;
    private String connectedName;
    private String connectedAddress;
    private byte[] lastCommandBytes;
    private BleClientOption clientOption;
    private long lastActivityTime;
    private int callbackDelay;
    private int wearMode;
    private int backlightTime;
    private int lightDegree;
    private Runnable dayDataTimeoutTask;
    private int cmdIndex;
    private Runnable dayDataTask;
    private int oxygenBaseTime;
    private Runnable oxygenEndTask;
    private int heartDataLastIndex;
    private Runnable syncHistoryRunnable;
    private RetryManager connectionManager;
    private Handler gattTimeoutHandler;
    private String deviceAddress;
    private String deviceName;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private boolean connecting = false;
    private boolean autoReconnect = true;
    private Thread writeThread = null;
    /**
     * Starts as an empty outer list; each inner list is a separate group of characteristics.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>();
    private Thread heartbeatThread = null;
    private long lastEventTime = 0L;
    public boolean isConnected = false;
    private boolean isBound = false;
    private long disconnectTime = 0L;
    private boolean userDisconnected = false;
    private boolean bleReady = false;
    /**
     * Each final field declared without an initializer must be assigned exactly once on every
     * constructor path, or the class does not compile.
     */
    private final int connectTimeout;
    private Handler handler;
    private int authFlag;
    private int bondState;
    private Handler ftpTimeoutHandler;
    private final Runnable ftpTimeoutRunnable;
    private Thread cmdThread;
    private final IRemoteService.Stub binder;
    private final ArgsRunnable commandTask;
    private int failResult;
    private int notifyCount;
    private int ancsCounter;
    private boolean enableShortVideo;
    private boolean enableNotify;
    private boolean enableLight;
    private int gattState;
    private int discoveryAttempts;
    private int pendingNotifyCount;
    private int pendingCount;
    private boolean isBinDataSending;
    private boolean isQueueBusy;
    private int retryCount;
    private int maxRetryCount;
    private List<Weather> weatherList;
    private List<AlarmInfoItem> alarmList;
    private boolean disableWristSwitch;
    private PowerManager.WakeLock wakeLock;
    private int packetIndex;
    private final BluetoothGattCallback gattCallback;
    private HashMap<String, BluetoothGattService> serviceMap;
    private final Runnable connectTimeoutRunnable;
    /**
     * Only the reference is final; the list's contents can still change, and a plain ArrayList has
     * no synchronization of its own.
     */
    private final ArrayList<BluetoothGatt> gattList;
    private String[] characteristicUuids;
    private String[] serviceUuids;
    private boolean bleCmdSessionCompleted;
    private boolean isClosing;
    private boolean ignoreCharacteristics;
    /**
     * Copy-on-write list: every add or remove copies the backing array. A loop walks the snapshot
     * taken when it began, so it does not see entries added meanwhile and never throws
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<byte[]> commandQueue;
    private boolean isOtaRunning;
    Runnable queueRunnable;
    private boolean enableNotify2;
    private boolean enableNotify3;
    private int scanRetryCount;
    private final BroadcastReceiver bluetoothStateReceiver;
    private int ancsIndex;
    private ArrayList<AncsItem> ancsItems;
    private String scanFilterName;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private int scanMode;
    private boolean isConnectionLocked;
    private int mtuSize;
    private boolean handlerReady;
    private boolean isScanning;
    private int discoveryCount;
    Runnable pollRunnable;
    private boolean reconnectPending;
    private int sendIndex;
    private int sendTotal;
    private int sendOffset;
    private final Runnable sendRunnable;
    private boolean otaStarted;
    private Ota ota;
    private int otaProgress;
    private Handler otaHandler;
}
