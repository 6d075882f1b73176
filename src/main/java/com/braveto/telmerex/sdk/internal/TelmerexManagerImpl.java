/*
 * Wraps one IDConnectManager: init creates it with the three listener fields and stores the server
 * settings. Every later method that uses manager needs init to have run first, since only finalise
 * checks for null. Registration is two server steps, authenticate then completeAuthentication, and
 * the second one marks the user as registered in the persistent store. Sync events and BLE reader
 * messages arrive through the listener fields. Sync events are relayed to the caller's
 * SyncListener, and reader messages drive the lock manager's listener and send its pending
 * command.
 */
package com.braveto.telmerex.sdk.internal;

import android.app.Activity;
import android.util.Log;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.api.IDConnectFactory;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.AppStatus;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.ble.BLEConfigParams;
import com.elrevia.sdk.ble.BLEFileSelectionModes;
import com.elrevia.sdk.enums.PluginMessageTypes;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.RegisterWalletListener;
import com.braveto.telmerex.sdk.Ekey;
import com.braveto.telmerex.sdk.LockManager;
import com.braveto.telmerex.sdk.listener.RegisterListener;
import com.braveto.telmerex.sdk.listener.SyncListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TelmerexManagerImpl implements TelmerexManagerInternal {
    private static final String LOG_TAG = "TELMEREX_LOG";
    /**
     * Stays null until init runs createIDConnectManager.
     */
    private IDConnectManager manager = null;
    private LockManagerInternal lockManager = null;
    private Activity activity;
    private SyncListener syncListener;
    private PushTypes pushType = PushTypes.GCM;
    private List<ProfileIDs> profileIDs = new ArrayList<>();

    public TelmerexManagerImpl(Activity activity, SyncListener syncListener) {
        this.activity = activity;
        this.syncListener = syncListener;
        // Built in the constructor, so getLockManager never returns null, even before init;
        // LockManagerImpl receives this instance.
        lockManager = new LockManagerImpl(activity, this);
    }
    @Override
    public void init() {
        try {
            // Only BLE is requested. The listener fields passed to the factory below are already
            // set, because field initializers run before the constructor body.
            profileIDs.add(ProfileIDs.BLE);
            // 配置中包含用于通信的不同配置文件
            manager = IDConnectFactory.createIDConnectManager(activity, synchroniseListener, "YOUR_PROJECT_ID", "YOUR_APP_KEY",
                    pushType, profileIDs, bleListener, seUIListener);
            // If createIDConnectManager or any later call throws one of the caught exceptions, the
            // remaining setup is skipped and init still returns normally.
            Log.d(LOG_TAG, "onCreate: IDConnectManager version = " + manager.getSKDVersion());
            // 静态/预配置所需的服务器参数
            manager.getPersistentStore().saveServerURL("https://api.legicidconnect.com/idconnect");
            manager.getPersistentStore().saveServerUsername("YOUR_SERVER_USERNAME");
            manager.getPersistentStore().saveServerPassword("YOUR_SERVER_PASSWORD");
            // Configuration values are passed as strings, and the next call sets RSSI to "-70"
            // through the same method.
            manager.setConfigParam(BLEConfigParams.FILESELECTIONMODE.getParamKey(), BLEFileSelectionModes.PRESELECT_FILE.getMode());
            //设置 RSSI 信号强度
            manager.setConfigParam(BLEConfigParams.RSSI.toString(), "-70");
            //确认设备是否支持蓝牙
            manager.requestAvailableTechnologies(new TechnologiesListener() {
                @Override
                public void supportedTechnologies(List<ProfileIDs> profileIDs) {
                    // This profileIDs is the callback's parameter, which holds the technologies
                    // the device reports, and it shadows the field; a missing BLE is only logged
                    // and nothing else changes.
                    if (!profileIDs.contains(ProfileIDs.BLE)) {
                        Log.d(LOG_TAG, "BLE NOT SUPPORTED");
                    }
                }
            });

        } catch(PersistentStoreException e) {
            // Failures are only logged and the caller of init gets no signal, so a later call can
            // still meet a null manager or unsaved server settings.
            Log.e(LOG_TAG, "保存服务器认证信息失败", e);
        } catch (SETypeNotSupportedException e) {
            Log.e(LOG_TAG, "SETypeNotSupportedException" ,e);
        }
    }

    /**
     * The null check lets finalise run after a failed or skipped init without a
     * NullPointerException.
     */
    @Override
    public void finalise() {
        //If the ID Connect Manager has been successfully initialised
        if (manager != null) {
            manager.finalise();
        }
    }

    @Override
    public IDConnectManager getIDConnectManager() {
        // Returns null until init has created the manager.
        return manager;
    }

    /**
     * 是否注册过
     * @return true 已注册
     */
    @Override
    public boolean isRegister() {
        // Returns false both when the stored flag is unset and when reading the store fails; the
        // flag is written on completeAuthentication's success path.
        boolean result = false;
        try {
            result = manager.getPersistentStore().isUserRegistered();
        } catch (PersistentStoreException e) {
            Log.e(LOG_TAG, "",e);
        }
        return result;
    }

    /**
     * 注册账户
     * @param userName 当前登录用户名
     * @param serverToken 服务器token
     * @param callBack 注册回调
     */
    @Override
    public void register(String userName, String serverToken, RegisterListener callBack) {
        // Passed empty to authenticate, so no extra properties are sent.
        List<Property> extraProperties = new ArrayList<Property>();
        //Creating a Client Auth Request by giving it a reference to a reg listener
        try {
            //请求客户端身份验证
            manager.authenticate(new RegisterWalletListener() {
                @Override
                public void fail(int errorCode, String errorMessage) {
                    Log.d(LOG_TAG, "register: failure");
                    callBack.fail(errorCode, errorMessage);
                }

                // Whatever userAlreadyRegistered says, the second step runs with the caller's
                // serverToken; walletInstanceID is only logged and globalReturnParam is not passed
                // on.
                @Override
                public void success(boolean userAlreadyRegistered, String walletInstanceID, String globalReturnParam) {
                    Log.d(LOG_TAG, "register: success、alreadyRegistered: " + userAlreadyRegistered + "、walletInstanceId: " +
                            walletInstanceID);
                    completeAuthentication(serverToken, callBack);
                }

            },extraProperties, userName,
                    ConfirmationMethod.NONE);
        } catch(ServerParamException e) {
            // In this case neither callBack method is called.
            Log.e(LOG_TAG, "Server configuration missing", e);
        }
    }

    /**
     * 同步数据
     */
    @Override
    public void synchronise() {
        // Progress and outcome arrive later through synchroniseListener; the two caught exceptions
        // are only logged, with no call to syncListener.
        try {
            manager.synchronize();
        } catch (ServerParamException e) {
            Log.e(LOG_TAG, "",e);
        } catch (UserNotRegisteredException e) {
            Log.e(LOG_TAG, "",e);
        }
    }

    @Override
    public List<Ekey> getEkeyList() {
        // Keeps only cards whose status is DEPLOYED, so three cards with one DEPLOYED yield a
        // one-item list. On a PersistentStoreException, the items collected so far are returned
        // without a log.
        List<Ekey> list = new ArrayList<>();
        try {
            List<WalletApplication> allCards = manager.getAllCards();
            for (int i = 0; i < allCards.size(); i++) {
                WalletApplication item = allCards.get(i);
                if (item.getAppStatus() == AppStatus.DEPLOYED) {
                    Ekey ekey = new Ekey(item.getQualifier(), item.getMetadata());
                    list.add(ekey);
                }
            }
        } catch (PersistentStoreException e) {
        }
        return list;
    }

    /**
     * Builds JSON-style text for display, one object per card with WalletAppID, qualifier and
     * status. Values are inserted as they are, and an empty list gives "[]".
     */
    public String getListOfCardsString(List<WalletApplication> allCards) {
        StringBuilder jsonToDisplay = new StringBuilder();
        jsonToDisplay.append("[");
        if (allCards.isEmpty() == false) {
            for(int count=0; count < allCards.size(); count++) {
                WalletApplication item = allCards.get(count);
                // A comma goes before every object but the first, so two cards give [{...},{...}]
                // with no trailing comma.
                if (count > 0) {
                    jsonToDisplay.append(",");
                }
                jsonToDisplay.append("{");
                jsonToDisplay.append("\"WalletAppID\": \"" +item.getWalletAppId() +"\",");
                jsonToDisplay.append("\"qualifier\": \"" +item.getQualifier() +"\",");
                jsonToDisplay.append("\"status\": \"" +item.getAppStatus() + "\"");
                jsonToDisplay.append("}");
            }
        }
        jsonToDisplay.append("]");
        return jsonToDisplay.toString();
    }

    /**
     * 完成注册
     * @param token 服务器token
     * @param callBack 注册回调
     */
    private void completeAuthentication(String token, RegisterListener callBack) {
        try {
            //验证客户端
            manager.completeAuthentication(new RegisterWalletListener() {
                                                    @Override
                                                    public void fail(int errorNumber, String errorMessage) {
                                                        Log.d(LOG_TAG, "completeRegister: failure");
                                                        callBack.fail(errorNumber, errorMessage);

                                                    }

                                                    @Override
                                                    public void success(boolean userAlreadyRegistered, String walletInstanceID,
                                                                        String globalReturnParam) {
                                                        Log.d(LOG_TAG, "completeRegister: success");
                                                        try {
                                                            // The flag is saved before callBack.success, so
                                                            // isRegister already returns true inside that
                                                            // callback; if saving throws, neither callback
                                                            // method is called.
                                                            manager.getPersistentStore().saveUserRegistered(true);
                                                            callBack.success(null);
                                                        } catch (PersistentStoreException e) {
                                                            Log.e(LOG_TAG, "PersistentStoreException", e);
                                                        }
                                                    }
                                                    //传递附上前一个操作的 token，完成之前请求的客户端身份验证

                                                },
                                token);
        } catch(ServerParamException e) {
            // As in register, a ServerParamException here ends the flow without calling callBack.
            Log.e(LOG_TAG, "Server configuration missing", e);
        }
    }

    /**
     * seUiListener
     *
     * The interface on which the communication to the connected Bluetooth device
     * is handled.
     */
    private SeUIListener seUIListener = new SeUIListener() {
        @Override
        public void onReceiveMessageFromReader(int messageType, byte[] data) {
            // Every message is logged, but only messageType 0 is handled below; any other type is
            // ignored after logging.
            Log.d("IDC_MESSAGE", "messageType: " + messageType + "、data: " + Arrays.toString(data));

            switch (messageType) {
                case 0:
                    try {
                        Log.d("IDC_MESSAGE", Arrays.toString(data));
                        // The length checks guard each index. A one-byte message skips the status
                        // check but still reaches the data[0] test.
                        if (data != null && data.length > 0) {
                            if (data.length > 1) {
                                // Only the status byte 0x00 is handled; any other value of data[1]
                                // falls through to the data[0] check.
                                switch (data[1]) {
                                    case 0x00:
                                        // Status message: data[1] is 0x00 and data[2] carries the
                                        // result, so it needs at least three bytes.
                                        if (data.length > 2) {
                                            //0x01 - 认证成功
                                            //其他 - 认证失败
                                            if (data[2] == 0x01) {
                                                // A result byte of 0x01 calls onSuccess with null
                                                // and any other value calls onFail. For example,
                                                // {0x01, 0x00, 0x01} gives onSuccess and then, since
                                                // data[0] is 0x01, also sends the pending command.
                                                getLockManagerInternal().getLockListener().onSuccess(null);
                                            } else {
                                                getLockManagerInternal().getLockListener().onFail();
                                            }
                                        }
                                        break;
                                }
                            }
                            // This check is independent of the status check above, so a one-byte
                            // message {0x01} sends the pending command without touching the lock
                            // listener.
                            if (data[0] == 0x01) {
                                byte[] command = getLockManagerInternal().getExeCommand();
                                if (command != null) {
                                    // The command is cleared before sending, so it goes out only
                                    // once; with no pending command, nothing is sent.
                                    getLockManagerInternal().clearExeCommand();
                                    Log.d("IDC_MESSAGE", "COMMAND: " + Arrays.toString(command));
                                    //向 BLE 读取器发送消息
                                    manager.sendMessageToBleReader(PluginMessageTypes.IDC_MESSAGE.getType(), command);
                                }
                            }
                        }
                    } catch (SETypeNotSupportedException e) {
                        // A send failure is only printed; the command has already been cleared and
                        // is not retried.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Listener expected inside the instantiation 用于实例化内部的侦听器
     * 			of the IDConnectManager
     */
    private SynchroniseListener synchroniseListener = new SynchroniseListener() {
        // Each sync event is logged and forwarded to the syncListener given to the constructor.
        @Override
        public void synchronisationStarted() {
            Log.d(LOG_TAG, "synchronisationStarted: synchronisationStarted");
            syncListener.started();
        }

        @Override
        public void synchronisationFailed(int errorNumber, String errorMessage) {
            // The error code and message are only logged; syncListener.failed receives neither.
            Log.d(LOG_TAG, "synchronisationFailed，code: " + errorNumber + "、 description: " + errorMessage);
            syncListener.failed();
        }

        @Override
        public void synchronisationComplete() {
            Log.d(LOG_TAG, "synchronisationComplete");
            syncListener.complete();
        }

        @Override
        public void cardsUpdated() {
            Log.d(LOG_TAG, "synchronisationCardsUpdated");
            syncListener.cardsUpdated();
        }
    };

    /**
     * Listener which is expecting success or failure of the connection.
     *            which will call the failure, in case connection hasn't been established.
     *
     */
    private BLEListener bleListener = new BLEListener() {
        // Connection results are only logged and are not forwarded to any caller's listener.
        @Override
        public void success() {
            Log.d(LOG_TAG, "BLEListener: success");
        }

        @Override
        public void failure(SeConnectionException exception) {
            Log.e(LOG_TAG, "BLEListener: failure", exception);
        }
    };

    @Override
    public LockManager getLockManager() {
        return lockManager;
    }

    /**
     * Returns the same object as getLockManager, typed with the internal interface so the reader
     * callback can reach getLockListener and the pending command.
     */
    public LockManagerInternal getLockManagerInternal() {
        return lockManager;
    }
}
