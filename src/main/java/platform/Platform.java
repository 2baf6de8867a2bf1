/*
 * Bridges a game engine to a channel SDK and a plugin manager through string-named actions whose
 * outcomes the engine polls. The constructor reads the game type from a string resource and agent
 * and channel from the "agent" asset. It then loads the SDK class by reflection, sends global
 * variables to the engine through Actionable.putAction, registers a network receiver and starts
 * crash listening. The engine then calls doAction, which offers the action to the SDK, stops if
 * the SDK covers it, otherwise runs the same-named method here, and then passes the action to
 * PluginManager. Outcomes go into the shared volatile result_state and the result array, read
 * through getState and getResult, and many of them arrive later from the main looper, worker
 * threads or socket callbacks. Because that state is shared, each new action overwrites the
 * outcome of the one before.
 */
package platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.net.retrofit.DownLoadPatch;
import com.net.retrofit.DownloadListener;
import com.net.retrofit.FileManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.receiver.NetBroadcastReceiver;
import com.zenravio.sdk.utils.LogUtil;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCAntiAddictionQueryListerner;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCUserListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.interfaces.SimpleSdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;
import com.sdk.plugin.PluginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import npc.sdk.crasher.CrashReporterApi;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.conf.NetConfig;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.record.KVRecord;
import panda0.natalia.crasher.android.record.KeyValueDB;
import panda0.natalia.crasher.android.util.HardwareState;
import panda0.natalia.crasher.android.util.ReqTask;
import panda0.natalia.filerecord.FileRecordHelper;

import platform.common.DeviceState;
import platform.common.FileRecord;
import platform.common.MemorySpaceCheck;
import platform.network.GlobalConfig;
import platform.network.MessageCallback;
import platform.network.MessageManager;
import platform.util.UrlShowActivity;

/**
 * 工作流程:
 * 1.在游戏初始化的时候创建实例
 * 2.调用doAction操作参数,并把参数传递给该类执行命令
 * 3.实时获取状态
 *
 */
public class Platform {
    /**
     * Log tag for this class; doAction logs under the same literal string.
     */
    static String TAG="SdkInvoker";

    /**
     * Static, so the static helpers and every anonymous callback reach it; each constructor
     * overwrites it, so the most recently built Platform decides which activity is used.
     */
    public static Activity activity;
    /**
     * Channel back to the engine: the constructor sends the global variable array through it, and
     * restartGame and copyAssetsToUpdate send {"RestartGame"}.
     */
    Actionable actionable;
    /**
     * Set by Initialize before the SDK reports back, so a second Initialize call goes to
     * sdk.reInitialize even while the first is still pending.
     */
    public boolean initialized=false;
    /**
     * EnablePay reports this value as the string "true" or "false"; no method in this class
     * assigns it.
     */
    boolean AppEnablePay=true;
    boolean isPaydebug=false;

    boolean ispay=false;
    /**
     * Volatile because the main looper, worker threads and network callbacks write it while the
     * engine polls it. It starts at State_Success, so a poll before any action reports success.
     */
    public volatile int result_state = State_Success;
    /**
     * Defaults used when the "agent" asset is absent; the asset's two comma-separated fields
     * replace them.
     */
    public String agent ="20";
    public String channel = "2";
    /**
     * Record directory and file for selectDB, saveDB and deleteDB. The constructor sets them for
     * the three file-based game types and leaves them null for GAME_80S and GAME_longwen.
     */
    String sdkAccDir = null;
    String sdkAccFile = null;
    String thirdAccFile = null;
    /**
     * Output of the latest action that produced one. It is replaced, never merged, so an action
     * that only sets state leaves the previous action's array here.
     */
    public Object[] result;
    /**
     * Arguments of the latest doAction call, overwritten on every call, including the null that
     * destroy passes.
     */
    public Object[] curArgs;

    /**
     * These strings are the case labels of doAction's switch, so the engine must send them
     * exactly, spelling included.
     */
    public static final String ShowUrlView = "ShowMiniWeb";
    public static final String Initialize = "Initialize";
    // 登录
    public static final String Login = "Login";
    // 注销
    public static final String Logout = "Logout";
    // 结束
    public static final String Exit = "Exit";
    // 支付
    public static final String Pay = "Pay";
    // 论坛
    public static final String BBS = "BBS";
    // 工具条
    public static final String Toolbar = "Toolbar";
    // 注册
    public static final String Register = "Register";
    // 创建角色
    public static final String CreateRole = "CreateRole";
    // 创建角色
    public static final String CreateRole2 = "CreateRole2";
    // 升级
    public static final String Level_up = "Level_up";
    // 暂停
    public static final String Pause = "Pause";
    // 恢复
    public static final String Resume = "Resume";
    // 停止
    public static final String Stop = "Stop";
    // 销毁
    public static final String Destroy = "Destroy";
    // 意图
    public static final String Intent = "Intent";
    // 开始
    public static final String Start = "Start";
    // 结果
    public static final String Result = "Result";
    //存档功能
    public static final String saveDB = "saveDB";
    /**
     * Read counterpart of saveDB; both switch storage on GAME_TYPE.
     */
    public static final String selectDB = "selectDB";

    //提交功能
    public static final String submitGameInfo = "submitGameInfo";
    //一个提交接口
    public static final String submit = "submit";
    /**
     * "submit" and "Submit" both reach submitGameInfo through a shared case.
     */
    public static final String Submit = "Submit";
    //查询未验证订单
    public static final String getUnVerifiedOrder = "getUnVerifiedOrder";
    //标记成功
    public static final String VerifiedOrder = "VerifiedOrder";

    //data count tracking
    public static final String dataTracking="DataTracking";
    //设置文本剪切板
    public static final String SetClipboardTxt = "SetClipboardTxt";
    //是否开启第三方sdk
    public static final String EnableThirdSdk = "EnableThirdSdk";
    //是否开启支付
    public static final String EnablePay = "EnablePay";

    //支付功能
    public static final String savePayMessage = "savePayMessage";
    /**
     * The value keeps its triple "s", and the engine has to send it that way to match.
     */
    public static final String readPayMesssage = "readPayMesssage";
    public static final String deletePayMessage = "deletePayMessage";
    public static final String pay_official = "pay_official";
    //device info
    public static final String DeviceInfo = "DeviceInfo";

    /**
     * FreeDisk answers with a one-element string array holding the free-space figure.
     */
    public static final String FreeDisk = "FreeDisk";
    /**
     * ReadFileRecord has no case in doAction, so it reaches only sdk.doAction and PluginManager.
     */
    public static final String ReadFileRecord = "ReadFileRecord";
    //微端更新
    public static final String MicroFileUpdate = "MicroFileUpdate";
    /**
     * The value starts with a lowercase "u" although the constant does not; the engine must send
     * "upzipPatch".
     */
    public static final String UpzipPatch = "upzipPatch";
    //获取通讯录
    public static final String Contacts = "Contacts";
    //拆解插件
    public static final String ExtractPlugin = "ExtractPlugin";

    // Socket初始化
    public static final String InitializeSocket="InitializeSocket";

    //停止socket重新开始
    public static final String restartScoket="restartScoket";

    // 获取服务器列表
    public static final String GetServerList="GetServerList";

    /**
     * MachineState returns the network state and root state as two strings.
     */
    public static final String MachineState = "MachineState";

    // 获取服务器分页列表
    public static final String GetServerPageList="GetServerPageList";
    /**
     * ServerList and ServerPageList wait for socket messages 2000 and 2001, while GetServerList
     * and GetServerPageList call MessageManager synchronously.
     */
    public static final String ServerList="ServerList";
    public static final String ServerPageList="ServerPageList";
    /**
     * GeneratePreOrder waits on message type 3000 and GenerateThirdOrder on 3001; each stores the
     * returned order id as the only element of result.
     */
    public static final String GeneratePreOrder="GeneratePreOrder";
    public static final String GenerateThirdOrder="GenerateThirdOrder";
    public static final String AccountBind="AccountBind";
    public static final String SdkModPwd="SdkModPwd";
    public static final String RealNameAnth="RealNameAnth";
    public static final String GetQrCode="GetQrCode";
    public static final String CreateQrCode="CreateQrCode";
    public static final String DoOffcialPay="DoOffcialPay";
    // Http请求操作
    public static final String HttpRequest = "HttpRequest";
    public static final String EnableDataTrack = "EnableDataTrack";
    public static final String TryDead = "TryDead";
    /**
     * Game type id and the default value of GAME_TYPE.
     */
    public static final int GAME_80S = 1 ;
    public static final String ListenCrash = "ListenCrash";
    /**
     * GetCurUserToken, GetCurUser and GetCurUserExtra are dispatched to methods with empty bodies
     * here.
     */
    public static final String GetCurUserToken="GetCurUserToken";
    public static final String GetCurUser="GetCurUser";

    public static final String GetCurUserExtra="GetCurUserExtra";
    /**
     * Re-runs the SDK bootstrap on demand.
     */
    public static final String InitNpcImpl="InitNpcImpl";

    /**
     * Game type ids chosen in the constructor from the trimmed package_app string resource.
     */
    public static final int  GAME_longwen = 2;    //龙纹三国
    public static final int  GAME_girl = 3;    //兵器少女
    public static final int  GAME_chenyuan = 4;    //尘缘
    public static final int  GAME_ddz = 5;    //斗地主
    /**
     * Static and shared by all instances. It selects the storage backend in selectDB and saveDB,
     * the login path in UserListener and the plugin extraction flag.
     */
    public static int GAME_TYPE =GAME_80S;
    /**
     * Codes polled through getState: State_Doing means the action is still pending, and
     * State_SocketSuccess and State_SocketVersionFail come only from InitializeSocket.
     */
    public static final int  State_Unknow = 0;
    public static final int  State_Doing = 1;
    public static final int  State_Success = 2;
    public static final int  State_Fail = 3;
    public static final int  State_Other = 4;
    public static final int  State_Timeout = 5;
    public static final int  State_SocketSuccess =6 ;
    public static final int  State_SocketVersionFail =7 ;

    /**
     * Parses the "key" asset as JSON and walks the given keys: every key but the last names a
     * nested object, and the last names a string value. For example, keys ("a","b") return the
     * value at rpc.a.b. A missing file or key is logged and yields "", while a non-string final
     * value raises ClassCastException to the caller.
     */
    public String getGameInfo(String ...keys){
        String res="";
        AssetManager assetManager =activity.getAssets();
        try {
            InputStream inputStream = assetManager.open("key");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            // Decoded with the platform default charset.
            String text = new String(buffer);
            JSONObject rpc = new JSONObject(text);
            for (int i = 0; i < keys.length; i++) {
                if(i!=keys.length-1){
                    rpc = (JSONObject)rpc.get(keys[i]);
                }else {
                    res = (String)rpc.get(keys[i]);
                }
            }
            Log.d("KEY",res);
        } catch (IOException e) {
            Log.d(TAG,"key文件不存在,需设置gamename，默认为超能");
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Points at the most recently constructed instance; both constructors assign it.
     */
    public static Platform _this;
    /**
     * Assigned only by the public constructor, through reflection on agentClass.
     */
    SdkInterface sdk;
    /**
     * Used by createPlatformForDebug. It skips resources, assets, SDK loading, the network
     * receiver and crash setup, and it does not read flag.
     */
    private Platform(int flag, Activity activity, Actionable actionable){
        Platform.activity = activity;
        this.actionable =actionable;
        _this = this;
        npcRoleInfo = new NPCRoleInfo();
    }
    /**
     * Root for patch downloads and unzipping; it always ends with "/", so relative paths are
     * appended directly.
     */
    private String gameBaseDir;
    /**
     * Order matters here: agent and channel must be read before GlobalConfig copies them and
     * before sdk.getGlobalVarStr runs, and DeviceState.initState runs before the ListenCrash
     * action that reads deviceInfo.
     */
    public Platform(Activity activity, Actionable actionable){
        Platform.activity = activity;
        this.actionable = actionable;

        //获取游戏运行目录
        String gameName = activity.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
        // Below target API 23 the folder sits under the shared external storage root; from 23 on,
        // the app-specific external files folder is used, which needs no runtime storage
        // permission.
        if(activity.getApplicationInfo().targetSdkVersion < 23){
            gameBaseDir = Environment.getExternalStorageDirectory()+"/"+gameName+"/";
        }else {
            gameBaseDir = activity.getExternalFilesDir(gameName).getAbsolutePath() + "/";
        }

        Log.i(TAG,"gameBaseDir:"+gameBaseDir);
        GlobalConfig.init();
        _this = this;
        npcRoleInfo = new NPCRoleInfo();
        Log.i(TAG,"实例化Platform");
        try {
            // A missing package_app resource makes getIdentifier return 0, and getString then
            // throws Resources.NotFoundException. That exception is caught below and GAME_TYPE
            // keeps its current value.
            String gameType = getString(activity,"package_app","string");
            Log.d(TAG,gameType);
            if(gameType.trim().equals("s80")){
                GAME_TYPE=GAME_80S;
                Log.d(TAG,"超能继承者");
            }
            if(gameType.trim().equals("sankuo")){
                GAME_TYPE = GAME_longwen;
                Log.d(TAG,"龙纹三国");
            }
            if(gameType.trim().equals("weapon")){
                GAME_TYPE=GAME_girl;
                sdkAccDir = "weapdata";
                sdkAccFile = "weapon.bin";
                Log.d(TAG,"兵器少女");
            }
            if(gameType.trim().equals("chenyuan")){
                GAME_TYPE = GAME_chenyuan;
                sdkAccDir = "cydata";
                sdkAccFile = "cy.bin";
                Log.d(TAG,"尘缘");
            }
            if(gameType.trim().equals("ddz")){
                GAME_TYPE = GAME_ddz;
                sdkAccDir = "lordata";
                sdkAccFile = "data.bin";
                thirdAccFile = "thirddata.bin";
                Log.d(TAG,"斗地主");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            // Expected content is "agent,channel", for example "35,7", which gives agent "35" and
            // channel "7". With a single field, agent is assigned before params[1] throws, so
            // agent changes while channel keeps "2".
            InputStream in = activity.getAssets().open("agent");
            int size = in.available();
            byte[] buffer=new byte[size];
            in.read(buffer);
            in.close();
            Log.i(TAG,"agent:"+new String(buffer).trim());
            String[] params=new String(buffer).trim().split(",");
            this.agent =params[0];
            this.channel =params[1];
        }catch (Exception e){
            Log.d(TAG,"agent文件不存在");
        }
        // Copies of the values as read at startup; InitializeSocket sends them alongside agent and
        // channel.
        this.nativeAgent =agent;
        this.nativeChannel =channel;

        Log.i(TAG,"开始获取渠道实现类");
        try {
            // newInstance needs a public no-argument constructor. If loading fails, the error is
            // only logged, sdk stays null, and the sdk.onCreate call below throws out of the
            // constructor.
            Class clazz = Class.forName(agentClass);
            sdk = (SdkInterface)clazz.newInstance();
            // Follows the Application lifecycle order: attach base context, then create.
            sdk.appAttachBaseContext(activity);
            sdk.appOnCreate(this);
        }catch (Exception e){
            Log.e(TAG,"错误:"+e.getMessage());
        }
        // Publishes the values through GlobalConfig's static fields for code that does not hold
        // this instance.
        GlobalConfig.nativeAgent=nativeAgent;
        GlobalConfig.nativeChannel=nativeChannel;
        GlobalConfig.agent= agent;
        GlobalConfig.channel=channel;
        sdk.onCreate();

        // Needed before any socket, server list or order action, since those methods call it
        // without a null check.
        messageManager=MessageManager.getInstance(activity);
        // userListener is a field initializer, so it is already non-null when the constructor body
        // runs.
        sdk.setUserListener(userListener);
        // The sdk_plugin string resource names the plugins to load; it must exist or getString
        // throws.
        PluginManager.getInstance().initPlugins(getString("sdk_plugin","string"));
        PluginManager.getInstance().onCreate(activity);

        //确定那些方法是实现的
        method_implements = CommonTool.getNamesOfMethodImplementedBy(sdk.getClass());

        //初始化全局变量
        PackInitializeConfig config = new PackInitializeConfig();
        // Only GAME_longwen asks the engine to extract plugins at startup.
        if(GAME_TYPE==GAME_longwen){
            Log.d(TAG, "config.setExtractPlugin()");
            config.setExtractPlugin();
        }
        String ProductionTime =""+ DeviceState.getPhoneProductionTime();
        config.addGlobalVar("ProductionTime","String",ProductionTime);

        // SDKs that are SimpleSdkInterface also receive the config after agent and channel are set
        // on it.
        if(sdk instanceof SimpleSdkInterface) {
            PackInitializeConfig global = config.setAgent(agent).setChannel(channel);
            ((SimpleSdkInterface)sdk).setGlobalConfig(global);
        }
        // SDK-supplied variables come first, then the entries of the globalvar resource; the whole
        // array goes to the engine in a single putAction.
        config.addArgsFromArray(sdk.getGlobalVarStr(new PackInitializeConfig(),agent,channel));
        config.addArgsFromArray(getGlobalvar());
        Log.i(TAG,"初始化全局变量:"+Arrays.toString(config.toArray()));
        actionable.putAction(config.toArray());

        new DeviceState().initState(activity);
        registerNetReceiver();

        // With the defaults the appkey is "20-2". The action goes through doAction, so the SDK and
        // the plugins see it too; its arguments are game id, appkey, crash URL and devid.
        String appkey =agent+"-"+channel;
        Object devid =deviceInfo.get("devid");
        doAction("ListenCrash",new Object[]{CAConstants.URL_Realname_gameId,appkey,CAConstants.URL_listenCrash,devid});
    }

    public static Platform createPlatformForDebug(Activity activity, Actionable actionable){
        return new Platform(0,activity,actionable);
    }

    /**
     * Exceptions from any stage are logged and swallowed, so the engine sees only whatever state
     * was last written. A name with no case still reaches sdk.doAction and PluginManager.
     */
    public void doAction(String action,Object[] args){
        try {
            //实时获取然后存入实例中
            curArgs =args;
            Log.i("SdkInvoker","doAction "+ action);
            Log.i("SdkInvoker","args "+ (args == null));
            if(args != null) {
                Log.i("SdkInvoker","args:" + Arrays.toString(args));
            }

            // The SDK is told about every action, including ones it does not cover, before the
            // cover check.
            sdk.doAction(action, args);

            //如果是覆盖了该action的方法
            if (sdk.doAction_cover(action, args)) {
                return;
            }

            // A String switch: names without a case fall through silently.
            switch (action) {
                case InitNpcImpl:
                    InitNpcImpl(action,args);
                    break;
                case Initialize:
                    Initialize(action, args);
                    break;
                case Login:
                    Login(action, args);
                    break;
                case Logout:
                    Logout(action, args);
                    break;
                case Level_up:
                    Level_up(action, args);
                    break;
                case CreateRole2:
                    CreateRole2(action, args);
                    break;
                case Register:
                    Register(action, args);
                    break;
                case Pay:
                    Pay(action, args);
                    break;
                case Exit:
                    Exit(action, args);
                    break;
                case Destroy:
                    Destroy(action, args);
                    break;
                case Result:
                    Result(action, args);
                    break;
                case Pause:
                    Pause(action, args);
                    break;
                case Resume:
                    Resume(action, args);
                    break;
                case Stop:
                    Stop(action, args);
                    break;
                // Inside this class, Intent names a String constant and a method, and in type
                // positions such as casts it still means android.content.Intent.
                case Intent:
                    Intent(action, args);
                    break;
                case Start:
                    Start(action, args);
                    break;
                case InitializeSocket:
                    InitializeSocket(action, args);
                    break;
                case GetServerList:
                    GetServerList(action, args);
                    break;
                case GetServerPageList:
                    GetServerPageList(action, args);
                    break;
                case restartScoket:
                    restartScoket(action,args);
                    break;
                case saveDB:
                    saveDB(action, args);
                    break;
                case selectDB:
                    selectDB(action, args);
                    break;
                case EnablePay:
                    EnablePay(action, args);
                    break;
                case submitGameInfo:
                    submitGameInfo(action, args);
                    break;
                case getUnVerifiedOrder:
                    getUnVerifiedOrder(action, args);
                    break;
                case VerifiedOrder:
                    VerifiedOrder(action, args);
                    break;
                case ShowUrlView:
                    ShowUrlView(action, args);
                    break;
                case dataTracking:
                    DataTracking(action, args);
                    break;
                case SetClipboardTxt:
                    SetClipboardTxt(action, args);
                    break;
                case savePayMessage:
                    savePayMessage(action, args);
                    break;
                case readPayMesssage:
                    readPayMesssage(action, args);
                    break;
                case deletePayMessage:
                    deletePayMessage(action, args);
                    break;
                case pay_official:
                    pay_official(action, args);
                    break;
                case DeviceInfo:
                    DeviceInfo(action, args);
                    break;
                case FreeDisk:
                    FreeDisk(action, args);
                    break;
                case Contacts:
                    Contacts(action, args);
                    break;
                case ExtractPlugin:
                    ExtractPlugin(action, args);
                    break;
                case EnableThirdSdk:
                    EnableThirdSdk(action, args);
                    break;
                case SdkModPwd:
                    SdkModPwd(action, args);
                    break;
                case RealNameAnth:
                    RealNameAnth(action, args);
                    break;
                // Both spellings share submitGameInfo.
                case submit:
                case Submit:
                    submitGameInfo(action, args);
                    break;
                case ServerList:
                    ServerList(action, args);
                    break;
                case ServerPageList:
                    ServerPageList(action, args);
                    break;
                case GeneratePreOrder:
                    GeneratePreOrder(action, args);
                    break;
                case GenerateThirdOrder:
                    GenerateThirdOrder(action, args);
                    break;
                case AccountBind:
                    AccountBind(action, args);
                    break;
                case EnableDataTrack:
                    EnableDataTrack(action, args);
                    break;
                case GetQrCode:
                    GetQrCode(action, args);
                    break;
                case CreateQrCode:
                    CreateQrCode(action, args);
                    break;
                case DoOffcialPay:
                    DoOffcialPay(action, args);
                    break;
                case ListenCrash:
                    ListenCrash(action, args);
                    break;
                case MachineState:
                    MachineState(action,args);
                    break;
                case GetCurUserToken:
                    GetCurUserToken(action,args);
                    break;
                case GetCurUser:
                    GetCurUser(action,args);
                    break;
                case GetCurUserExtra:
                    GetCurUserExtra(action,args);
                    break;
                case CreateRole:
                    CreateRole(action,args);
                    break;
                case MicroFileUpdate:
                    MicroFileUpdate(action,args);
                    break;
                case UpzipPatch:
                    UpzipPatch(action,args);
                    break;
            }
            // Plugins see the action after the local handler has started, and its asynchronous
            // work may still be pending. If the handler throws, this call is skipped.
            PluginManager.getInstance().doAction(action,args);
        }catch (Exception e){
            Log.i(TAG,"error:"+e.getMessage());
            e.printStackTrace();
        }
    }

    Set<String> method_implements = null;
    /**
     * args[0] is the download host and the last element is the upgrade directory name, stored in
     * upgradeDirName for every download in this run. The DownLoadPatch is built once from the
     * first host and reused by later calls.
     */
    private void MicroFileUpdate(String action, Object[] args) {
        // For args {host, "p1.zip", "p2.zip", "up"}, this gives "up", and the loop below queues
        // "p1.zip" and "p2.zip".
        upgradeDirName =String.valueOf(args[args.length-1]);
        // Progress resets for a new run; onProgress rewrites it with the current file's bytes.
        rsize = 0;
        // The first host seen fixes the DownLoadPatch base URL for the lifetime of this instance.
        if(downLoadPatch == null){
            downLoadPatch = new DownLoadPatch(args[0]+"/");
        }
        // Cleared here and set by onStart of any download, so it ends true only if at least one
        // file began downloading.
        needRestart = false;
        result_state = State_Doing;
        // Drops patches left from an earlier run, for example one halted by onFailure.
        downPatchQueue.clear();
        for(int i=1;i<args.length-1;i++){
            String patch = (String)args[i];
            downPatchQueue.add(patch);
        }
        downloadPatchQueue(upgradeDirName);
    }
    /**
     * Downloads one patch at a time; onFinish calls back here on a new thread for the next one. An
     * empty queue ends the run with result {"true"} or {"false"} from needRestart, so args {host,
     * "up"} finish at once with {"false"}.
     */
    private void downloadPatchQueue(String upgradeName) {
        if(downPatchQueue.size()>0){
            String patch = downPatchQueue.poll();
            // Files are saved under gameBaseDir plus the upgrade directory name.
            downLoadPatch.downloadFile(patch,gameBaseDir+upgradeName,downloadListener);
        }else {
            result =new Object[]{needRestart+""};
            result_state =State_Success;
        }
    }
    /**
     * Hashing and unzipping block, so they run on a plain background thread while the engine polls
     * State_Doing.
     */
    private void UpzipPatch(String action, Object[] args) {
        result_state =State_Doing;
        new Thread(new Runnable() {
            @Override
            public void run() {
                doUnzipPatch(action,args);
            }
        }).start();
    }
    /**
     * args[0] is a path relative to gameBaseDir and args[1] the expected MD5. For "up/p1.zip" the
     * zip is gameBaseDir+"up/p1.zip", and the target is built from the first two "/" segments, so
     * "a/b/c.zip" targets gameBaseDir+"a/b". A path with fewer than two segments throws, ending in
     * State_Fail with result unchanged.
     */
    public void doUnzipPatch(String action, Object[] args) {
        try{
            if(args == null){
                result_state =State_Fail;
                result = new Object[]{"false"};
            }else {
                String upgradeName = String.valueOf(args[0]);
                String downPatchPath = gameBaseDir+args[0];
                String gameUpgradeName = gameBaseDir+upgradeName.split("/")[0]+"/"+upgradeName.split("/")[1];
                String downPatchMd5 = String.valueOf(args[1]);
                String nowMd5= FileManager.getFileMD5(downPatchPath);
                // The MD5 must match, ignoring case, and no entry may resolve outside gameBaseDir;
                // otherwise the download is deleted and the result is {"false"}.
                if(nowMd5.equalsIgnoreCase(downPatchMd5) && zipEntriesWithin(downPatchPath, gameBaseDir)){
                    // The result carries unZipFile's return value as a string.
                    result = new Object[]{FileManager.unZipFile(downPatchPath, gameUpgradeName, gameBaseDir,true)+""};
                    result_state =State_Success;
                }else {
                    FileManager.deleteDirs(downPatchPath);
                    result = new Object[]{"false"};
                    result_state =State_Fail;
                }
            }
        }catch (Exception e){
            result_state =State_Fail;
        }
    }

    /**
     * Resolves each entry name against baseDir and compares canonical paths. An entry "../x"
     * resolves outside and fails. The separator appended to base stops a sibling folder such as
     * "gamex" from matching base "game". The finally block closes the zip even on the early
     * return.
     */
    private boolean zipEntriesWithin(String zipPath, String baseDir) throws IOException {
        String base = new File(baseDir).getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String target = new File(baseDir, entries.nextElement().getName()).getCanonicalPath();
                if (!target.startsWith(base)) {
                    return false;
                }
            }
        } finally {
            zipFile.close();
        }
        return true;
    }

    /**
     * Sends args as message 3000 and waits for the reply. OK stores the value as the order id,
     * TIMEOUT sets State_Timeout and any other code sets State_Fail; result is left unchanged on
     * failure.
     */
    public void GeneratePreOrder(String action, Object[] args) {
        result_state= State_Doing;
        messageManager.waitMessage(3000, args, new MessageCallback() {
            @Override
            public void operate(int type, int code, Object value) {
                if (code == MessageManager.OK) {
                    String orderid = (String) value;
                    result = new Object[]{orderid};
                    result_state = State_Success;
                } else if (code == MessageManager.TIMEOUT) {
                    result_state = State_Timeout;
                }else {
                    result_state = State_Fail;
                }
            }
        });
    }
    /**
     * Only logs the URL; result_state is not touched.
     */
    public void CreateQrCode(String action, Object[] args) {
        String url = (String)args[0];
        Log.d(TAG,"CreateQrCode: "+url);
    }
    /**
     * Writes the flags only when the current visibility differs, so repeated calls do not reapply
     * identical flags.
     */
    public static void hideNavigationBar(Activity activity_){
        int state = activity_.getWindow().getDecorView().getSystemUiVisibility();
        int flags =getFullScreenState();
        if (state != flags) {
            LogUtil.info("SdkInvode","getstate:"+state+",flags:"+flags);
            activity_.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * A null array gives an empty one; each element goes through string concatenation, so a null
     * element becomes "null".
     */
    public String[] toStringArr(Object[] result) {
        if(result==null){
            return new String[0];
        }
        String[] temp=new String[result.length];
        for (int i = 0; i < result.length; i++) {
            temp[i]=result[i]+"";
        }
        return temp;
    }

    public void GetQrCode(String action, Object[] args) {
        result_state = State_Doing;
    }

    /**
     * Same flow as GeneratePreOrder, with message type 3001.
     */
    public void GenerateThirdOrder(String action, Object[] args) {
        result_state= State_Doing;
        messageManager.waitMessage(3001, args, new MessageCallback() {
            @Override
            public void operate(int type, int code, Object value) {
                if (code == MessageManager.OK) {
                    String orderid = (String) value;
                    result = new Object[]{orderid};
                    result_state = State_Success;
                } else if (code == MessageManager.TIMEOUT) {
                    result_state = State_Timeout;
                }else {
                    result_state = State_Fail;
                }
            }
        });
    }

    public void AccountBind(String action, Object[] args) {

    }
    //改变网络状态广播
    NetBroadcastReceiver netBroadcastReceiver;
    /**
     * Listens for Wi-Fi state, network state and connectivity broadcasts; Destroy unregisters the
     * receiver and clears the field.
     */
    public void registerNetReceiver(){
        //实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //实例化BroadcastReceiver子类 &  IntentFilter
        netBroadcastReceiver = new NetBroadcastReceiver();
        //调用Context的registerReceiver（）方法进行动态注册
        activity.registerReceiver(netBroadcastReceiver, intentFilter);
    }
    /**
     * Runs synchronously. A null list or any exception becomes an empty array, and the state is
     * still State_Success, so an empty result does not tell an error apart from an empty list.
     */
    public void GetServerList(String action, Object[] args) {
        result_state= State_Doing;
        try{
            Object[] os=messageManager.getServerList((String)args[0]);
            if(os==null)
            {
                os=new Object[0];
            }
            result=os;
        }catch (Exception e)
        {
            e.printStackTrace();
            result=new Object[0];
        }
        result_state = State_Success;
    }
    /**
     * Same handling as GetServerList, using the paged query.
     */
    public void GetServerPageList(String action, Object[] args) {
        result_state= State_Doing;
        try{
            Object[] os=messageManager.getServerPageList(((String) args[0]));
            if(os==null)
            {
                os=new Object[0];
            }
            result=os;
        }catch (Exception e)
        {
            e.printStackTrace();
            result=new Object[0];
        }
        result_state = State_Success;
    }
    /**
     * Replaced by args[2] in InitializeSocket and restartScoket.
     */
    public String Appid ="1";
    /**
     * args[0..2] are forwarded with agent, channel, nativeAgent and nativeChannel in that fixed
     * order, and args[2] is also kept as Appid. Reply 200 sets State_SocketSuccess, -21 sets
     * State_SocketVersionFail, and anything else sets State_Fail.
     */
    public void InitializeSocket(String action, Object[] args) {
        result_state= State_Doing;

        try {
            Appid = (String) args[2];
        }catch (NumberFormatException e){
          e.printStackTrace();
        }
        // The socket layer receives the first three args, then agent, channel, nativeAgent and
        // nativeChannel, in this fixed order.
        Object[] objects ={args[0], args[1], args[2], agent, channel ,nativeAgent,nativeChannel};
        messageManager.initializeSocket(activity,objects, new MessageCallback() {
            @Override
            public void operate(int type, int code, Object value) {
                Log.i(TAG,"initializeSocket reply:"+code);
                if(code==MessageManager.OK){
                    result_state = State_SocketSuccess;
                }else if(code==-21){
                    result_state = State_SocketVersionFail;
                }else {
                    result_state = State_Fail;
                }
            }
        });
    }
    /**
     * Updates Appid and restarts the socket; result_state is not changed.
     */
    public void restartScoket(String action, Object[] args) {
        try {
            Appid = (String) args[2];
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        messageManager.restartSocket();
    }
    MessageManager messageManager;

    /*
        获取服务器列表
     */
    public void ServerList(String action, Object[] args) {
        result_state=State_Doing;
        Log.i(TAG,"do ServerList");
        messageManager.waitMessage(2000, args, new MessageCallback() {
            @Override
            public void operate(int type, int code, Object value) {
                if (code == MessageManager.OK) {
                    result_state = State_Success;
                } else if (code == MessageManager.TIMEOUT) {
                    result_state = State_Timeout;
                }else {
                    result_state = State_Fail;
                }
            }
        });
    }
    /**
     * Same as ServerList, with message type 2001.
     */
    public void ServerPageList(String action, Object[] args) {
        result_state=State_Doing;
        messageManager.waitMessage(2001, args, new MessageCallback() {
            @Override
            public void operate(int type, int code, Object value) {
                if (code == MessageManager.OK) {
                    result_state = State_Success;
                } else if (code == MessageManager.TIMEOUT) {
                    result_state = State_Timeout;
                }else {
                    result_state = State_Fail;
                }
            }
        });
    }

    //返回状态
    public int getState(){
       // Polled by the engine; State_Doing means the last action is still running.
       return result_state;
    }
    //返回动作得到的结果
    public Object[] getResult(){
        // Returns the shared array itself, so a later action's assignment replaces what the next
        // call sees.
        return result;
    }
    public String nativeAgent,nativeChannel;
    /**
     * Fully qualified SDK implementation class loaded by reflection in the constructor.
     */
    String agentClass = "com.sdk.agent.Agent_impl";
    /**
     * Plugins are initialized synchronously and the SDK on the main looper. A nonzero status code
     * from the SDK sets State_Fail and zero sets State_Success; repeat calls only reinitialize and
     * report success at once.
     */
    public void Initialize(String action, Object[] args) {
        result_state= State_Doing;
        if(initialized){
            sdk.reInitialize();
            result_state =State_Success;
            return;
        }
        PluginManager.getInstance().Initialize(activity,args);

        initialized=true;
        runInThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,"sdk.init");
                sdk.Initialize(true, false, new NPCInitSDKListener() {

                    @Override
                    public void onInitFinish(int statusCode, String message) {
                        if (statusCode!= 0){
                            result_state= State_Fail;
                        }else {
                            result_state= State_Success;
                        }
                    }
                });
            }
        });

    }

    /**
     * 游戏自行处理防沉迷时调用
     */
    public void AntiAddiction(){
        sdk.doAntiAddictionQuery(new NPCAntiAddictionQueryListerner() {
            @Override
            public void onAntiAddictionQuery(int type) {

            }
        });
    }
    private void DataTracking(String action, Object[] args) {

    }
    /**
     * Plugins exit first. When the SDK has no exit UI, the local confirm dialog is shown; when it
     * has one, only code 4 finishes the activity and stops the socket, and other codes leave the
     * game running.
     */
    public void Exit(String action, Object[] args) {
        PluginManager.getInstance().exit(activity,null);
        sdk.exit(new NPCExitListener() {
            @Override
            public void onNo3rdExiterProvide() {
                //no 3rd exit, you must write your exit dialgo
                exitConfirm_();
            }

            @Override
            public void onHas3rdExiterProvide(int i) {
                if(i== 4){
                    activity.finish();
                    messageManager.stop();
                }
            }
        });
    }

    /**
     * A non-cancelable dialog whose positive button finishes the activity; the negative button
     * dismisses it and leaves the game running.
     */
    public void exitConfirm_() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(getString("app_info_exit","string"));
        builder.setPositiveButton(getString("app_info_y","string"), listener);
        builder.setNegativeButton(getString("app_info_n","string"), cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * A missing resource makes getIdentifier return 0, and activity.getString then throws
     * Resources.NotFoundException.
     */
    public String getString(String name,String defType)
    {
        int id=activity.getResources().getIdentifier(name,defType, activity.getPackageName());
        return activity.getString(id);
    }
    public static String getString(Context context,String name,String defType)
    {
        int id=context.getResources().getIdentifier(name,defType, context.getPackageName());
        return context.getString(id);
    }
    /**
     * Strips double quotes and splits on commas, so the resource text "a","b" becomes {"a","b"}.
     */
    public String[] getGlobalvar()
    {
        return getString(activity,"globalvar","string").replace("\"","").split(",");
    }
    /**
     * The receiver field is cleared after unregistering, so a second Destroy skips
     * unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    public void Destroy(String action, Object[] args) {
        PluginManager.getInstance().onDestroy(activity);
        sdk.onDestroy();
        if (netBroadcastReceiver!= null) {
            activity.unregisterReceiver(netBroadcastReceiver);
            netBroadcastReceiver = null;
        }
    }
    /**
     * Called from the activity's onDestroy: the Destroy action, then the platform socket is
     * stopped. Never throws, so the caller's super.onDestroy still runs.
     */
    public void destroy() {
        // Runs the Destroy action with null args, which also reach the SDK and the plugins.
        doAction(Destroy, null);
        try {
            messageManager.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * doAction has no case for this method; only direct callers reach it.
     */
    public void UserCenter(String action, Object[] args) {
        sdk.enterUserCenter();
    }
    /**
     * Expects args {Integer requestCode, Integer resultCode, Intent}; a null Integer fails on
     * unboxing, and doAction catches the exception.
     */
    public void Result(String action, Object[] args) {
        sdk.onActivityResult((Integer)args[0], (Integer)args[1], (Intent)args[2]);
    }

    /**
     * Pause, Resume, Stop and Start all notify the plugins before the SDK.
     */
    public void Pause(String action, Object[] args) {
        PluginManager.getInstance().onPause(activity);
        sdk.onPause();
    }
    public void Resume(String action, Object[] args) {
        PluginManager.getInstance().onResume(activity);
        sdk.onResume();
    }
    public void Stop(String action, Object[] args) {
        PluginManager.getInstance().onStop(activity);
        sdk.onStop();
    }
    public void Intent(String action, Object[] args) {
        sdk.onNewIntent((Intent)args[0]);
    }
    public void Start(String action, Object[] args) {
        PluginManager.getInstance().onStart(activity);
        sdk.onStart();
    }

    /**
     * Direct path for the activity; the Result action does the same through doAction.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sdk.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * One shared role object that CreateRole2, Register, Level_up, submitGameInfo and Pay update
     * before passing it to the SDK and plugins.
     */
    NPCRoleInfo npcRoleInfo = null ;
    boolean isCreateRole=false;
    /**
     * Plugins run synchronously, then the SDK on the main looper. Success is set once
     * sdk.onCreateRole returns, whatever the SDK did.
     */
    public void CreateRole2(String action, Object[] args) {
        result_state=State_Doing;

        PluginManager.getInstance().CreateRole(activity,args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                npcRoleInfo.setCreateRoleArgs(args);
                sdk.onCreateRole(npcRoleInfo);
                result_state=State_Success;
            }
        });

    }

    public void CreateRole(String action, Object[] args){

    }
    /**
     * Same pattern as CreateRole2, using the register arguments.
     */
    public void Register(String action, Object[] args) {
        result_state=State_Doing;

        PluginManager.getInstance().Register(activity,args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                npcRoleInfo.setRegisterArgs(args);
                sdk.onRegister(npcRoleInfo);
                result_state=State_Success;
            }
        });

    }
    /**
     * Same pattern as CreateRole2, using the level-up arguments.
     */
    public void Level_up(String action, Object[] args) {
        result_state=State_Doing;

        PluginManager.getInstance().Level_up(activity,args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                npcRoleInfo.setLevelupArgs(args);
                sdk.onLevelUP(npcRoleInfo);
                result_state=State_Success;
            }
        });
    }
    /**
     * Separates a logout the game asked for from one the SDK started itself; onLogout reads it and
     * resets it to false.
     */
    boolean isLogout=false;
    /**
     * Saves the orientation first so UserListener can restore it after the SDK's login UI. State
     * stays State_Doing until a UserListener callback sets it.
     */
    public void Login(String action, Object[] args) {
        saveRequestedOrientation(activity);
        result_state=State_Doing;
        PluginManager.getInstance().login(activity,args);
        runInThread(new Runnable() {
            @Override
            public void run() {
               sdk.login();
            }
        });
    }
    /**
     * Puts "[extra1,extra2]" on the clipboard through SetClipboardTxt, which trims it.
     */
    private void showLoginInfo(String extra1,String extra2){
        SetClipboardTxt("",new Object[]{"["+extra1+","+extra2+"]"});
    }
    /**
     * isLogout is set on the main looper just before sdk.logout, so the resulting onLogout does
     * not restart the game.
     */
    public void Logout(String action, Object[] args) {
        result_state=State_Doing;
        PluginManager.getInstance().logout(activity,args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                isLogout=true;
                sdk.logout();
            }
        });

    }
    public void EnableThirdSdk(String action, Object[] args)
    {
    }
    /**
     * The payment info is built from the shared role object and args, and plugins are told before
     * payment starts. In the SDK callback, code 0 updates the balance and succeeds, and codes 1
     * and 2 fail; any other code leaves State_Doing. The orientation is restored on every
     * callback.
     */
    public void Pay(String action, Object[] args) {
        saveRequestedOrientation(activity);
        result_state=State_Doing;
        final NPCPayInfo payInfo = new NPCPayInfo(npcRoleInfo,args);

        PluginManager.getInstance().pay(activity,payInfo,null);

        //回调。
        runInThread(new Runnable() {
            @Override
            public void run() {
                if(GlobalConfig.enableNpcPay){
                    DoOffcialPay(action,args);
                }else {
                    sdk.pay(payInfo, (code, msg) -> {
                        Log.i(TAG,"code:"+code+" info:"+msg);
                        resetRequestedOrientation(activity);
                        switch (code){
                            case 0://支付成功
                                npcRoleInfo.setBalance(args);
                                result_state=State_Success;
                                break;
                            case 1://支付失败
                                result_state=State_Fail;
                                break;
                            case 2:
                                result_state=State_Fail;
                                break;
                        }
                    });
                }

            }
        });
    }

    public void DoOffcialPay(String action, Object[] args) {
    }

    /**
     * agent must parse as an integer, or the NumberFormatException reaches doAction's catch. An
     * agent of 500 or more returns without touching the state; otherwise args[0] selects the
     * payment method and args[1] carries its parameters. An unmatched method name leaves
     * State_Doing.
     */
    private void pay_official(String action, Object[] args) {
        if(Integer.parseInt(agent)>=500){
            return;
        }
        result_state = State_Doing;
        String url =(String)args[0],paras=(String)args[1];
        runInThread(new Runnable() {
            @Override
            public void run() {
                if("alipay".equals(url)){
                    doPay_alipay(paras);
                }
                else if("tenpay".equals(url)){
                    doPay_tenpay(paras);
                }
                else if("alipay_direct".equals(url)){
                    doPay_alipay_direct(paras);
                }
                else if("wechat".equals(url)){
                    doPay_wechat(paras);
                }
                else if("unionpay".equals(url)){
                    doPay_unionpay(paras);
                }
                else if("payeco".equals(url)){
                    doPay_payeco(paras);
                }
            }
        });
    }

    private void doPay_payeco(String paras) {

    }

    private void doPay_unionpay(String paras) {

    }

    private void doPay_wechat(String paras) {

    }

    private void doPay_alipay_direct(String paras) {

    }

    /**
     * Opens the parameter string as a URL in the web dialog.
     */
    private void doPay_tenpay(String paras) {
        Log.i(TAG,"doPay_tenpay:"+paras);
        ShowUrlView(null,new Object[]{paras});
    }

    /**
     * Same as doPay_tenpay: the parameter string is opened as a URL.
     */
    private void doPay_alipay(String paras) {
        Log.i(TAG,"doPay_alipay:"+paras);
        ShowUrlView(null,new Object[]{paras});
    }
    /**
     * "a=1&b=2" maps a to "1" and b to "2". A repeated key keeps the later value, "a=b=c" maps a
     * to "b", and a pair without "=" throws inside the loop, so the method returns null.
     */
    private Map<String,String> parseofficialParam(String paras) {
        Map<String, String> map = new HashMap<>();
        try {
            String[] paras_tmp = paras.split("&");
            String[] para_tmp;
            for (int i = 0; i < paras_tmp.length; i++) {
                para_tmp = paras_tmp[i].split("=");
                map.put(para_tmp[0], para_tmp[1]);
            }
        }catch (Exception e){
            e.printStackTrace();
            map=null;
        }
        return map;
    }

    /**
     * Synchronous: the result is in place before the state becomes State_Success.
     */
    private void EnablePay(String action, Object[] args) {
        result_state = State_Doing;
        result = new Object[]{""+AppEnablePay};
        result_state = State_Success;
    }

    //设置文本剪切版
    public void SetClipboardTxt(String action, Object[] args) {
        // A null args[0] throws at trim below. The method uses the older ClipboardManager.setText
        // and does not change result_state.
        String text = (String)args[0];
        Log.i(TAG,"Product Model: " + android.os.Build.MODEL+","+android.os.Build.VERSION.SDK_INT+","+android.os.Build.VERSION.RELEASE);
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(text.trim());
    }
    private void ShowUrlView(String action, Object[] args) {
        final String url_ = (String)args[0];
        // The dialog dimensions are taken from args before the show is posted.
        WebDialog.setDimensions(args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,url_);
                new WebDialog(activity,url_).show();
            }
        });

    }

    private void show_local_web(){
        Intent intent =new Intent();
        intent.setClass(activity, UrlShowActivity.class);
        intent.putExtra("url","file:///android_asset/login/page/login.html");
        activity.startActivity(intent);
    }

    /**
     * Despite the name, this posts to the main looper while enableHandler is true, which is the
     * default; when disabled it runs synchronously on the caller's thread.
     */
    public void runInThread(Runnable runnable){
        if(enableHandler){
            new Handler(activity.getMainLooper()).post(runnable);
        }else {
            runnable.run();
        }

    }

    /**
     * Starts a separate thread; downloadListener.onFinish uses it to chain the next download.
     */
    public static void runInSysThread(Runnable run_){
        new Thread(run_).start();
        Log.i(TAG,"thread start");
    }
    public boolean enableHandler =true;
    public void enableRunInThread(boolean enable){
        enableHandler =enable;
    }
    /**
     * args[0] and args[1] are stored as a pair; failures are only logged and result_state is not
     * touched.
     */
    public void savePayMessage(String action, Object[] args){
        runInThread(new Runnable() {
            @Override
            public void run() {
                Object[] objectArgs=args;
                String gorderId=(String)objectArgs[0];
                String sorderId =(String)objectArgs[1];
                try {
                    FileRecordHelper.savePayMessage(gorderId,sorderId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * result is assigned before the state turns to State_Success, so a poller that sees success
     * also sees the records.
     */
    public void readPayMesssage(String action, Object[] args){
        Log.i(TAG,"readPayMesssage...1");
        result_state = State_Doing;
        runInThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,"readPayMesssage...2");
                try {
                    result= FileRecordHelper.readPayMesssage();
                    Log.i(TAG,"结果:"+Arrays.toString(result));
                } catch (Exception e) {
                    e.printStackTrace();
                    result_state =State_Fail;
                    return;
                }
                result_state =State_Success;
            }
        });

    }
    /**
     * Clears the stored pay messages without updating result_state.
     */
    public void deletePayMessage(String action, Object[] args){
        runInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileRecordHelper.deletePayMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Forwarded to the plugins only.
     */
    public void EnableDataTrack(String action, Object[] args){
        PluginManager.getInstance().EnableDataTrack(activity,args);
    }
    // NpcInit
    public void InitNpcImpl(String action, Object[] args){
        Log.i(TAG,"InitNpcImpl");
        sdk.appOnCreate(this);
        Log.i(TAG,"InitNpcImpl appOnCreate");
        sdk.appAttachBaseContext(activity);

        sdk.Initialize(true,false,null);
        Log.i(TAG,"InitNpcImpl appAttachBaseContext");
        sdk.setUserListener(userListener);
    }
    /**
     * The first call starts the crash reporter on the main looper with device info from
     * deviceInfo. Later calls only update host, appkey, channel and the debug flag. args[3] is
     * read with parseBoolean, so anything but "true", in any case, and null both give false.
     */
    private void ListenCrash(String action, Object[] args) {
        final String _appid =(String)args[0];

        final String _channel =(String)args[1];
        final String _host =(String)args[2];
        final boolean _debug =Boolean.parseBoolean((String)args[3]);
        // init_crash_ is set before the posted init runs, so a call made while init is pending
        // takes this update path.
        if(init_crash_){
            NetConfig.setProtocol(_host);
            GlobalValue.getInstance().appkey=_appid;
            GlobalValue.getInstance().channel=_channel;
            npc.sdk.crasher.LogUtil.setDebug(_debug);
            return;
        }
        init_crash_=true;
        runInThread(new Runnable() {
            @Override
            public void run() {
                String imei = deviceInfo.get("imei");
                String mac = deviceInfo.get("mac");
                String devid = deviceInfo.get("devid");
                String resolution = deviceInfo.get("resolution");
                String[] deviceP ={
                       "devid",devid,"imei",imei,"mac",mac,"resolution",resolution
                };
                CrashReporterApi.init(activity, _appid, _channel, _host, _debug,deviceP);
            }
        });

    }
    boolean init_crash_=false;
    /**
     * The result holds the network state and the root state as strings, in that order.
     */
    private void MachineState(String action,Object[] args)
    {
        result_state =State_Doing;
        runInThread(new Runnable() {
            @Override
            public void run() {

                int net = HardwareState.getNetwrokState(activity);
                int is_root =HardwareState.getRootState(activity);
                Log.i(TAG,""+is_root);
                result = new Object[]{""+net,""+is_root};
                result_state=State_Success;
            }
        });
    }
    /**
     * onFinish reads this field to keep later downloads in the same directory.
     */
    String upgradeDirName;
    DownLoadPatch downLoadPatch =null;
    Queue<String> downPatchQueue =new ArrayDeque<>();
    boolean needRestart=false;
    /**
     * Holds the byte count of the file currently downloading, cast to int, and does not add up
     * across files.
     */
    public int rsize =0;
    /**
     * onFinish continues the queue on a new thread. onFailure sets State_Fail and does not
     * continue, so any remaining patches stay queued until the next MicroFileUpdate clears them.
     */
    DownloadListener downloadListener=new DownloadListener() {
        @Override
        public void onStart() {
            needRestart =true;
        }

        @Override
        public void onProgress(long currentLength, long allLength) {
            rsize =(int) currentLength;
        }

        @Override
        public void onFinish(String localPath) {
            runInSysThread(new Runnable() {
                @Override
                public void run() {
                    downloadPatchQueue(upgradeDirName);
                }
            });
        }

        @Override
        public void onFailure() {
            Log.i(TAG,"failure");
            result_state =State_Fail;
        }
    };
    /**
     * For GAME_80S the "KeyValue" table is used, and a missing key gives an empty array with
     * State_Success. Other game types read the FileRecord file and split the stored value on
     * commas, and a missing key gives State_Fail.
     */
    private void selectDB(String action, Object[] args) {
        result_state =State_Doing;
        final String key = (String)args[0];
        runInThread(new Runnable() {
            @Override
            public void run() {
                if(GAME_TYPE==GAME_80S)
                {
                    KeyValueDB keyValueDB =  KeyValueDB.getInstance(activity);
                    keyValueDB.useTable("KeyValue");
                    KVRecord record = keyValueDB.getKVRecord(key);
                    if(record==null){
                        result=new Object[]{};
                    }else {
                        result=KVRecord.getArgsFromValue(record.getValue());
                    }
                    result_state =State_Success;
                    Log.i(TAG,"record-----"+record);
                    return;
                }
                Log.i(TAG,"sdkAccDir, sdkAccFile:"+sdkAccDir+sdkAccFile);
                setStateDoing();
                FileRecord.loadRecord(sdkAccDir, sdkAccFile);
                String value = FileRecord.readFileRecord(key);
                if(value==null)
                {
                    setStateFail();
                    return;
                }
                // saveDB stores the whole args array, key included, so saveDB {"acc","u1","pw"}
                // makes selectDB("acc") return {"acc","u1","pw"}.
                result=value.split(",");
                Log.i(TAG,"file selectDB:"+Arrays.toString(result));
                setStateSuccess();
            }
        });
    }
    /**
     * Joins elements with ",", turning null into "null"; an element that itself contains a comma
     * splits into extra fields when read back.
     */
    private String acc_arrToStr(Object[] args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            Object o = args[i];
            sb.append(o);
            if (i < args.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
    /**
     * For GAME_80S, the value is encoded by KVRecord before the post; other game types store the
     * comma-joined args in the FileRecord file.
     */
    private void saveDB(String action, Object[] args) {
        result_state =State_Doing;
        final String key = (String)args[0];
        final String value = KVRecord.getValueFromArgs(args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                if(GAME_TYPE==GAME_80S)
                {
                    KeyValueDB keyValueDB =  KeyValueDB.getInstance(activity);
                    keyValueDB.useTable("KeyValue");
                    keyValueDB.store(key,value);
                    result_state =State_Success;
                    Log.i(TAG,"saveDB end-----");
                    return;
                }
                setStateDoing();
                String o_acc=acc_arrToStr(args);
                FileRecord.loadRecord(sdkAccDir, sdkAccFile);
                FileRecord.saveFileRecord(key,o_acc);
                Log.i(TAG,"impl saveDB:"+key+" "+o_acc);
                setStateSuccess();
            }
        });
    }
    /**
     * doAction has no case for this method. It runs synchronously and clears the whole record
     * file.
     */
    public void deleteDB(String action, Object[] args) {
        setStateDoing();
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        FileRecord.clearFileRecord();
        setStateSuccess();
    }
    Object[] gameInfo = null;
    /**
     * The args are kept in gameInfo and the role object. Plugins, then the SDK, receive type 1
     * with the updated role, and success follows the SDK call.
     */
    private void submitGameInfo(String action, Object[] args) {
        result_state =State_Doing;
        gameInfo = args;
        npcRoleInfo.setSubmitArgs(args);
        PluginManager.getInstance().submitGameInfo(activity,1,npcRoleInfo);
        runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.submitGameInfo(1, npcRoleInfo);
                result_state = State_Success;
            }
        });

    }



    /**
     * Returns without touching the state when the SDK implements this name. Otherwise it scans
     * "payTable" for the first record whose value is not "2". A key "1001,55" yields
     * {"1001","55"}, and no such record gives State_Fail. Keys are expected to contain a comma.
     */
    private void getUnVerifiedOrder(final String action, Object[] args) {
        if(method_implements.contains(getUnVerifiedOrder)){
            return;
        }
        result_state=State_Doing;
        new ReqTask(new ReqTask.Delegate() {
            @Override
            public String doTask() {
                KeyValueDB  keyValueDB =KeyValueDB.getInstance(activity);
                keyValueDB.useTable("payTable");
                List<KVRecord> allKVRecord = keyValueDB.getAllKVRecord();
                for(int i=0;i<allKVRecord.size();i++){
                    KVRecord record =allKVRecord.get(i);
                    String vaule=record.getValue();
                    if(!"2".equals(vaule)){
                        return record.getKey();
                    }
                }
                return null;
            }

            @Override
            public void doReplay(String str) {
                if(str==null){
                    result_state=State_Fail;
                }else{
                    String[] attrs =str.split(",");
                    String  attr0 =attrs[0];
                    String attr1 =attrs[1];
                    result =new Object[]{attr0,attr1};
                    result_state=State_Success;
                }
            }
        }).execute();
        //找出一个未验证的订单回调给游戏
    }

    /**
     * Marks the order as verified by storing "2" under "<args[0]>,<args[1]>", for example
     * "1001,55", the key form that getUnVerifiedOrder splits. "2" is the value it skips. doTask always returns null, so the
     * reply always sets {null, null}.
     */
    private void VerifiedOrder(String action, Object[] args) {
        if(method_implements.contains(VerifiedOrder)){
            return;
        }
        result_state=State_Doing;
        String verifiedOrderId = ""+args[0];
        verifiedOrderId =verifiedOrderId+","+args[1];
        final String verifiedOrderId_fin =verifiedOrderId;
        new ReqTask(new ReqTask.Delegate() {
            @Override
            public String doTask() {
                KeyValueDB  keyValueDB =KeyValueDB.getInstance(activity);
                keyValueDB.useTable("payTable");
                keyValueDB.store(verifiedOrderId_fin,"2");
                return null;
            }

            @Override
            public void doReplay(String str) {
                if(str==null){
                    result =new Object[]{null,null};
                }else {
                    String[] attrs =str.split(",");
                    String  attr0 =attrs[0];
                    String attr1 =attrs[1];
                    result =new Object[]{attr0,attr1};
                }
                result_state=State_Success;
            }
        }).execute();
    }
    /**
     * A single listener instance, registered with the SDK in the constructor and again by
     * InitNpcImpl.
     */
    NPCUserListener userListener =new UserListener();
    class UserListener implements NPCUserListener {
        @Override
        public void onLogout(final Object data) {
            Log.i(TAG,"logout:"+isLogout);
            if(!isLogout){
                restartGame();
                Log.i(TAG,"重启游戏");
            }
            isLogout= false;
            result_state=State_Success;
        }

        @Override
        public void onLoginSuccess(NPCUser user, Object data) {

            // For GAME_chenyuan this callback reports nothing; only a direct onLoginSuccessSocket
            // call completes the login.
            if(GAME_TYPE!=GAME_chenyuan)
            {
                onLoginSuccessSocket( user,  data);
            }
        }

        @Override
        public void onLoginSuccessSocket(NPCUser user, Object data) {
            resetRequestedOrientation(activity);
            // The engine receives {uid, token}.
            result =new Object[]{user.getUid(),user.getToken()};
            Log.i(TAG,"Login : "+ Arrays.toString(result));
            result_state=State_Success;
        }

        @Override
        public void onLoginFailed(final String msg, final Object data) {
            resetRequestedOrientation(activity);
            result_state=State_Fail;
        }
    }

    /**
     * The engine handles the "RestartGame" command.
     */
    public void restartGame() {
        actionable.putAction(new String[]{"RestartGame"});
    }
    /**
     * Always succeeds with an empty array.
     */
    public void Contacts(String action, Object[] args) {
        result =new Object[]{};
        result_state = State_Success;
    }
    /**
     * True only while copyAssetsToUpdate is copying files.
     */
    public boolean doing_copyAssets=false;
    /**
     * Orientation saved by Login and Pay and restored by resetRequestedOrientation.
     */
    public int baseOri =0;
    /**
     * Line one of the "plugin.txt" asset is the bundled version and line two lists asset names
     * separated by "|". With client "459" and bundled "460", every listed file is overwritten.
     * Empty args and any exception still end in State_Success.
     */
    public void ExtractPlugin(final String action, final Object[] args) {
        //复制assets文件夹下的可执行文件(只是判断是否复制过)
        result_state=State_Doing;
        try
        {
            if(args.length>0){
                String clientVersion=(String)args[0];
                clientConfigVersion=Integer.parseInt(clientVersion);
                InputStream inputStream =activity.getResources().getAssets().open("plugin.txt");
                InputStreamReader reader =new InputStreamReader(inputStream);
                BufferedReader bufferedReader =new BufferedReader(reader);
                String initVersion =bufferedReader.readLine();
                String plugins =bufferedReader.readLine();
                bufferedReader.close();
                initConfigVersion=Integer.parseInt(initVersion);
                copyAssetsToUpdate(plugins);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.i(TAG,e.getMessage());
        }
        doing_copyAssets=false;
        result_state=State_Success;
    }

    /**
     * A marker file in the game folder makes every later call return at once. The paths come from
     * getExternalFilesDir whatever the target SDK, which differs from gameBaseDir below API 23.
     */
    private void copyAssetsToUpdate(String plugins) {
        Log.i(TAG,"检查资源copyAssetsToUpdate");
        String gameName = activity.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
        String gameDir = activity.getExternalFilesDir(gameName).getPath()+"/";
        String updateDir = gameDir + UpdateDirectory;
        Log.i(TAG,"directory:"+gameDir);
        Log.i(TAG,"storageFolderAbsolutePath:"+updateDir);
        // A client version below the bundled version forces overwriting; otherwise only missing
        // files are copied.
        boolean fullCopy = clientConfigVersion>=initConfigVersion?false:true;
        Log.i(TAG,"clientConfigVersion:"+clientConfigVersion+" initConfigVersion:"+fullCopy);

        File firstStartMarker =new File(gameDir+"/fststartgame_1");
        boolean firstStartGame  =!firstStartMarker.exists();
        if(!firstStartGame){
            doing_copyAssets=false;
            result_state=State_Success;
            Log.i(TAG,"firstStartGame:"+firstStartGame);
            return;
        }
        //Toast
        runInThread(new Runnable() {
            @Override
            public void run() {
                // Toast must be shown from the main looper, which runInThread posts to by default.
                Toast.makeText(activity.getApplicationContext(),"正在解压游戏资源",Toast.LENGTH_SHORT).show();
            }
        });
        Log.i(TAG,"开始资源拷贝:copyAssetsToUpdate");
        doing_copyAssets=true;
        //遍历需要拷贝的资源
        int i;
        // "|" is a regex metacharacter, so it is escaped for split.
        String[] resultFileNames = plugins.split("\\|");
        int byteCount;
        byte[] buffer;
        File copyFile;
        OutputStream myOutput;
        InputStream myInput;
        try {
            for (i = 0; i < resultFileNames.length; i++) {
                String fileName = resultFileNames[i];
                // Files go into the game folder's "update/", which the engine reads and creates.
                copyFile = new File(updateDir + "/" + fileName);
                // If the update folder does not exist, FileOutputStream throws
                // FileNotFoundException, which the outer catch handles, and no marker is written.
                if (!copyFile.exists() || fullCopy) {
                    myOutput = new FileOutputStream(copyFile);
                    myInput = activity.getAssets().open(fileName);
                    buffer = new byte[1024];
                    byteCount = myInput.read(buffer);
                    while (byteCount > 0) {
                        myOutput.write(buffer, 0, byteCount);
                        byteCount = myInput.read(buffer);
                    }
                    myOutput.flush();
                    myInput.close();
                    myOutput.close();
                    Log.i(TAG, "end");
                }
            }
            try {
                // The marker is written only after every file is copied, so a failed copy is
                // retried on the next call.
                OutputStream outputStream = new FileOutputStream(firstStartMarker);
                outputStream.write(1);
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "资源拷贝完成:copyAssetsToUpdate");
            //重新开始游戏
            actionable.putAction(new String[]{"RestartGame"});
            doing_copyAssets = false;
            result_state = State_Success;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
        doing_copyAssets = false;
    }


    public static final String UpdateDirectory="update";

    /**
     * Kept in baseOri for resetRequestedOrientation.
     */
    public void saveRequestedOrientation(Activity activity){
        baseOri =activity.getRequestedOrientation();
    }
    /**
     * Resets only when the orientation changed, so no configuration change is requested when
     * nothing differs.
     */
    public void resetRequestedOrientation(Activity activity){
        int ori =activity.getRequestedOrientation();
        if(ori!= baseOri){
            activity.setRequestedOrientation(this. baseOri);
        }
    }

    public void setStateDoing() {
        result_state = State_Doing;
    }
    public void setStateSuccess() {
        result_state = State_Success;
    }
    public void setStateFail() {
        result_state = State_Fail;
    }
    /**
     * Sets result only; the caller must still set the state.
     */
    public void setStateResult(Object[] res)
    {
        result=res;
    }
    /**
     * Static map read by DeviceInfo, ListenCrash and the constructor; no method in this class
     * writes to it.
     */
    public static Map<String,String> deviceInfo=new HashMap<>();
    /**
     * args[0] is the key, such as "imei". A missing key sets State_Fail and leaves result
     * unchanged.
     */
    private void DeviceInfo(String action, Object[] args) {
        result_state = State_Doing;

        final String type=(String)args[0];
        String result_=deviceInfo.get(type);
        if(result_ ==null){
            result_state =State_Fail;
            return;
        }
        result= new Object[]{""+result_};
        Log.i(TAG,type+" "+result_);
        result_state = State_Success;
    }
    private void FreeDisk(String action, Object[] args) {
        result_state = State_Doing;
        // Divides the available size by 1024 twice and truncates to int; for example, 5368709120
        // becomes 5120.
        int total= (int)(MemorySpaceCheck.getSDAvailableSize()/1024/1024);
        result= new Object[]{""+total};
        result_state = State_Success;
    }
    //定义更新微端版本
    public static int initConfigVersion = 460;
    public static int clientConfigVersion = 459;

    public void SdkModPwd(String action, Object[] args) {
    }
    public void RealNameAnth(String action, Object[] args) {
    }
    public void BBS(String action, Object[] args) {
    }

    public void Toolbar(String action, Object[] args) {
    }

    private void GetCurUserToken(String action, Object[] args) {
    }

    private void GetCurUser(String action, Object[] args) {
    }
    private void GetCurUserExtra(String action, Object[] args) {
    }
    // 沉浸式全屏: IMMERSIVE_STICKY | LAYOUT_FULLSCREEN | LAYOUT_HIDE_NAVIGATION | FULLSCREEN | HIDE_NAVIGATION
    public static int getFullScreenState(){
        return 5638;
    }
}
