/*
 * Main screen of a device test app: four tab buttons pick a CPU, memory, disk or screen view, and
 * two operation buttons start native tests for the chosen tab after a battery check or a confirm
 * dialog. Each tab switch clears the result list and log, reloads the tab's saved log and result
 * through Helper, and fills tvContent with lines read from system files or a shell command.
 * Progress, log lines and results travel as Messages to the main-thread handler, which updates the
 * widgets and writes history for the current tab. The field curPushViewId is the shared state:
 * onClick sets it, and the operation buttons, the handler's history writes and onPause all read
 * it.
 */
package org.soldanex.memory;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.soldanex.memory.adapter.ResultContent;
import org.soldanex.memory.adapter.ResultListViewAdapter;

/**
 * Serves as click listener for the four tab buttons and as the OkHttpUtils callback for the
 * announcement request sent in onCreate.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,OkHttpUtils.OnResponseCallBack {

    /**
     * busylock enables or disables all six buttons together while a test runs.
     */
    private Button  btnBustCPU,
                    btnBustMemory,
                    btnBustEMMC,
                    btnScreenInfo,
                    btnOp1,btnOp2;

    /**
     * tvStatus is the scrolling log appended by the handler, tvContent shows tab details or the
     * announcement, and tvPrg shows the percentage or a progress text.
     */
    private TextView  tvStatus,
                      tvContent,
                      tvPrg;

    private ListView avListView,avListViewTitle;
    /**
     * The results adapter holds this same list, so every clear or add here is followed by
     * notifyDataSetChanged.
     */
    List<ResultContent> avContents=new ArrayList<ResultContent>();
    private ProgressBar progressBar;

    private UpdateService updateService;

    static {

        // Runs when the class loads, before onCreate, so every native method below is bound before
        // it is first called.
        System.loadLibrary("byakugan");
    }

    /**
     * Values of Message.what used by the CallBack methods and matched in the handler; the boxed
     * Integers are unboxed when passed to Message.obtain or compared with msg.what.
     */
    public interface JNIMethodPost {

        Integer STATUS_PROGRESSCHANGE=1;
        Integer STATUS_RESULTTEXT=2;
        Integer STATUS_LOGTEXT=3;
        Integer STATUS_PROGRESSTXT=4;
        Integer STATUS_SHOWMEMORY=5;
        Integer STATUS_SHOWMEMORYRESULT=6;
    }

    /**
     * Request code passed with the storage permission request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Shows the system prompt only when write permission is missing; the request is asynchronous,
     * so true means no exception was thrown, not that permission is granted.
     */
    public static boolean requestStoragePermissions(Activity activity) {
        try{
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        MainActivity.PERMISSIONS_STORAGE,
                        MainActivity.REQUEST_EXTERNAL_STORAGE);
            }
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * True only when write permission is granted at the moment of the call; an exception yields
     * false.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        try{
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static final String TAG = "EPC(>_<)";

    /**
     * Tags passed to OkHttpUtils and handed back as the method argument of onResponse, which
     * routes the reply by them.
     */
    private static final String messageType_GetAnnouncement="getAnnouncement";
    private static final String messageType_GetToken="getToken";

    @Override
    protected void onPause()
    {
        super.onPause();

        // Before any tab is chosen (id 0), or with the disk or screen tab selected (the screen tab
        // opens RankActivity), leaving the screen keeps the process alive. With CPU or memory
        // selected it ends the process.
        if(curPushViewId != 0)
        {
            if(curPushViewId != R.id.buttonDISK && curPushViewId != R.id.buttonSCREEN) {
                quitNotification();
                System.exit(0);
            }
        }
    }

    /**
     * Back always ends the whole process after quitNotification, whatever tab is shown.
     */
    @Override
    public void onBackPressed() {

        quitNotification();
        System.exit(0);
    }

    /**
     * Receives the activity itself; onCreate calls it once, before the delayed startup message and
     * before any test can start.
     */
    public native void stringFromJNI(Object mainActivity);

    Context mContext;
    /**
     * Both parts use the real display size including system bars. The first part uses
     * getRealMetrics, the second getRealSize.
     */
    String getScreenInfo() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        String ret="系统报告分辨率：\n"+dm.widthPixels+" x\uFE0F "+dm.heightPixels+"\n";
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        // only the real resolution part is shown with full-width digits
        String real = "真实分辨率：\n"+size.x + " x " + size.y;
        // The two replace chains turn each ASCII digit into its full-width form, e.g. 1080 x 2340
        // becomes １０８０ x ２３４０.
        real = real.replace("1","１").replace("2","２").replace("3","３").replace("4","４").replace("5","５");
        real = real.replace("6","６").replace("7","７").replace("8","８").replace("9","９").replace("0","０");
        ret += real;
        return ret;
    }

    String getSysInfo() {

        // The release string only, e.g. "10", with no API level.
        return Build.VERSION.RELEASE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext=this;

        setContentView(R.layout.activity_main);

        // Set before any tab or test runs, because the history read and written through Helper
        // depends on this path.
        Helper.setStoragePath(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());

        // Keeps the display on during long tests.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView tv=findViewById(R.id.textViewVersion);

        // The version label is set in every case except an exception inside the permission
        // request.
        if(MainActivity.requestStoragePermissions(this)) {
            tv.setText("版本：V2.0.4_uni");
        }

        btnBustCPU=findViewById(R.id.buttonCPU);
        btnBustCPU.setOnClickListener(this);

        btnBustEMMC=findViewById(R.id.buttonDISK);
        btnBustEMMC.setOnClickListener(this);

        btnBustMemory=findViewById(R.id.buttonMEM);
        btnBustMemory.setOnClickListener(this);

        btnScreenInfo=findViewById(R.id.buttonSCREEN);
        btnScreenInfo.setOnClickListener(this);

        btnOp1=findViewById(R.id.buttonTEST1);
        btnOp1.setOnClickListener(this);

        btnOp2=findViewById(R.id.buttonTEST2);
        btnOp2.setOnClickListener(this);

        tvStatus=findViewById(R.id.textViewSTATUS);
        tvStatus.setMovementMethod(ScrollingMovementMethod.getInstance());

        tvContent=findViewById(R.id.textViewCONTENT);

        avListView=findViewById(R.id.lv_resultlist);
        avListView.setAdapter(new ResultListViewAdapter(avContents, this));

        avListViewTitle=findViewById(R.id.lv_resultlistTitle);
        // A single header row shown above the results list through its own adapter.
        ResultContent resultContent = new ResultContent();
        resultContent.setItem("项目");
        resultContent.setValueData("数值");
        resultContent.setDelta("系数");

        List<ResultContent> avContentsTitle= new ArrayList<ResultContent>();
        avContentsTitle.add(resultContent);
        avListViewTitle.setAdapter(new ResultListViewAdapter(avContentsTitle, this));

        tvPrg=findViewById(R.id.textViewPRGBAR);
        progressBar=findViewById(R.id.progressBar);
        tvContent.setText(R.string.defaulttxt);
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Both operation buttons stay hidden until a tab is chosen. These listeners replace the
        // onClick(this) set earlier, so the operation buttons never reach onClick(View).
        btnOp1.setVisibility(View.INVISIBLE);
        btnOp1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onClickRun1(curPushViewId);
            }
        });
        btnOp2.setVisibility(View.INVISIBLE);
        btnOp2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onClickRun2(curPushViewId);
            }
        });
        stringFromJNI(mContext);

        // After 233 ms the handler shows the screen and Android details as a result and, if a
        // memory test result exists, switches to the memory tab.
        handler.sendEmptyMessageDelayed(JNIMethodPost.STATUS_SHOWMEMORYRESULT,233);

        updateService=new UpdateService(this);
        updateService.requestUpdate();

        // The reply arrives in onResponse and replaces the tab text in tvContent.
        OkHttpUtils.getAnnouncement(messageType_GetAnnouncement,this,MainActivity.this,messageType_GetAnnouncement);
    }

    /**
     * Called with true just before a native test starts; only the STATUS_RESULTTEXT branch calls
     * it with false, so the buttons stay disabled until a result message arrives.
     */
    private void busylock(boolean lk)
    {
        btnBustCPU.setEnabled(!lk);
        btnBustMemory.setEnabled(!lk);
        btnBustEMMC.setEnabled(!lk);
        btnScreenInfo.setEnabled(!lk);
        btnOp1.setEnabled(!lk);
        btnOp2.setEnabled(!lk);
    }

    private void setPrgbar(int p)
    {
        progressBar.setProgress(p);
        tvPrg.setText(p+"%");
    }

    private boolean cpuBeforeCheck()
    {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);

        // E.g. level 25 and scale 100 give 25.0, below 30, so the dialog appears and false is
        // returned; level 45 and scale 50 give 90.0.
        float batteryPct = level * 100 / (float)scale;
        Log.i(TAG, "batt:"+batteryPct);
        if(batteryPct < 30){
            AlertDialog.Builder pop = new AlertDialog.Builder(this);
            pop.setIcon(R.drawable.icon);
            pop.setTitle("CPU跑分");
            pop.setMessage("抱歉，请保持电池电力大于30%再开始测试！");
            pop.setPositiveButton("确定", null);
            pop.show();
            return false;
        }
        return true;
    }

    /**
     * Second operation button. It chooses by curPushViewId: on the CPU tab it starts bustCPU right
     * after the battery check with no dialog, and on the disk tab it starts bustEMMC(true) after
     * confirmation. The memory tab hides this button, and the screen tab opens RankActivity, so
     * neither has a case.
     */
    private void onClickRun2(int pushviewid)
    {
        avContents.clear();
        ((ResultListViewAdapter) avListView.getAdapter()).notifyDataSetChanged();

        switch (curPushViewId)
        {
            case R.id.buttonCPU:
                if(cpuBeforeCheck()) {
                    busylock(true);
                    //scan CPU
                    bustCPU("");
                }
                break;
            case R.id.buttonDISK:
                AlertDialog.Builder pop1 = new AlertDialog.Builder(this);
                pop1.setIcon(R.drawable.icon);
                pop1.setTitle(R.string.btnDISK2);
                pop1.setMessage(R.string.btnDISK2Pop);
                pop1.setPositiveButton("开始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        busylock(true);
                        bustEMMC(true);
                    }
                });
                pop1.setNegativeButton("放弃",null);
                pop1.show();
                break;
        }
    }

    /**
     * First operation button. On CPU, after the battery check and a confirm dialog, it runs
     * bustCPUExam. On disk it runs bustEMMC(false). On memory it runs bustMemory and starts the
     * periodic memory log. A cancelled dialog leaves the buttons enabled.
     */
    private void onClickRun1(int pushviewid)
    {
        avContents.clear();
        ((ResultListViewAdapter) avListView.getAdapter()).notifyDataSetChanged();

        switch (curPushViewId)
        {
            case R.id.buttonCPU:
                if(cpuBeforeCheck()) {
                    AlertDialog.Builder pop = new AlertDialog.Builder(this);
                    pop.setIcon(R.drawable.icon);
                    pop.setTitle(R.string.btnCPU2);
                    pop.setMessage(R.string.btnCPU2Pop);
                    pop.setPositiveButton("开始", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            busylock(true);
                            bustCPUExam();
                        }
                    });
                    pop.setNegativeButton("放弃", null);
                    pop.show();
                }
                break;
            case R.id.buttonDISK:
                AlertDialog.Builder pop1 = new AlertDialog.Builder(this);
                pop1.setIcon(R.drawable.icon);
                pop1.setTitle(R.string.btnDISK1);
                pop1.setMessage(R.string.btnDISK1Pop);
                pop1.setPositiveButton("开始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        busylock(true);
                        //scan DISK
                        bustEMMC(false);
                    }
                });
                pop1.setNegativeButton("放弃",null);
                pop1.show();
                break;
            case R.id.buttonMEM:
                AlertDialog.Builder pop = new AlertDialog.Builder(this);
                pop.setIcon(R.drawable.icon);
                pop.setTitle(R.string.btnMEM);
                pop.setMessage(R.string.btnMEMPop);
                pop.setPositiveButton("开始", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        busylock(true);
                        //scan memory
                        bustMemory();
                        // Starts the available-memory log; the STATUS_SHOWMEMORY branch then
                        // repeats it every 60 s.
                        // A run confirmed again replaces the old chain.
                        handler.removeMessages(JNIMethodPost.STATUS_SHOWMEMORY);
                        handler.sendEmptyMessageDelayed(JNIMethodPost.STATUS_SHOWMEMORY,1000);
                    }
                });
                pop.setNegativeButton("放弃",null);
                pop.show();
                break;
        }
    }

    /**
     * Calls Display.getRealMetrics by reflection and subtracts the app display height, e.g. 2340
     * real minus 2208 usable gives 132. Any exception yields 0.
     */
    public static int getVirtualBarHeight(Context context){
        int vh = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            vh = dm.heightPixels - display.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vh;
    }

    void showMemory()
    {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memi);
        // Integer division truncates to whole MB, e.g. 3,221,225,472 bytes give 3072.
        long avail = memi.availMem/1024/1024;
        String ret="系统报告可用：\n";

        ret+=""+avail+"MB /"+memi.totalMem/1024/1024+"MB";
        // Goes through the handler, so the line is appended on a later pass of the message loop.
        CallBackLogtxt(ret);
    }

    long getFreeSpace()
    {
        return Helper.getFreeSpaceAuto();
    }

    public native void bustCPU(final String resultstring);

    public native void bustCPUExam();

    public native void bustEMMC(final boolean hardmode);

    public native void bustMemory();

    /**
     * The startup branch treats the returned value as bytes and only a positive value as an
     * existing result.
     */
    public native long getLastMemtestResult();

    /**
     * Each CallBack method wraps its arguments in a Bundle and posts a Message, so it may be
     * called off the main thread. The widgets are touched only in the handler.
     */
    void CallBackProgressChange(int pos)
    {
        Message m = Message.obtain(handler, JNIMethodPost.STATUS_PROGRESSCHANGE);
        Bundle b = new Bundle();
        b.putInt("pos",pos);
        m.setData(b);
        m.sendToTarget();
    }

    void CallBackProgressTextChange(String txt)
    {
        Message m = Message.obtain(handler, JNIMethodPost.STATUS_PROGRESSTXT);
        Bundle b = new Bundle();
        b.putString("text",txt);
        m.setData(b);
        m.sendToTarget();
    }

    /**
     * Only resultText is read by the handler; extradata is stored in the Bundle but never read.
     */
    void CallBackFinish(String resultText,String extradata)
    {
        Message m = Message.obtain(handler, JNIMethodPost.STATUS_RESULTTEXT);
        Bundle b = new Bundle();
        b.putString("resultText",resultText);
        b.putString("extradata",extradata);
        m.setData(b);
        m.sendToTarget();
    }

    void CallBackLogtxt(String txt)
    {
        Message m = Message.obtain(handler, JNIMethodPost.STATUS_LOGTEXT);
        Bundle b = new Bundle();
        b.putString("text",txt);
        m.setData(b);
        m.sendToTarget();
    }

    /**
     * Created without a Looper argument on the thread that builds the activity, the main thread,
     * so every branch may touch views.
     */
    public Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {

            if(msg.what==JNIMethodPost.STATUS_PROGRESSCHANGE){

                Bundle b = msg.getData();
                int pos = b.getInt("pos");

                setPrgbar(pos);
            }
            else if(msg.what==JNIMethodPost.STATUS_PROGRESSTXT){

                Bundle b = msg.getData();
                String txt = b.getString("text");
                tvPrg.setText(txt);
            }
            else if(msg.what==JNIMethodPost.STATUS_RESULTTEXT){

                Bundle b = msg.getData();
                String val = b.getString("resultText");

                // Turns the text into result rows, unlocks the buttons and saves the raw text as
                // slot 1 of the current tab's history.
                adjustOldResult( val);
                busylock(false);

                Helper.WriteHistory(curPushViewId,1,val);
            }
            else if(msg.what==JNIMethodPost.STATUS_LOGTEXT) {
                Bundle b = msg.getData();
                String val = b.getString("text");

                tvStatus.setText(tvStatus.getText()+val+"\n");
                // The top of the line past the last one equals the full text height. E.g. 20 lines
                // of 40 px give 800, a 600 px view scrolls to 200, and shorter text stays at the
                // top.
                final int h = tvStatus.getLayout().getLineTop(tvStatus.getLineCount()) - tvStatus.getHeight();

                if(h > 0)
                    tvStatus.scrollTo(0,h);
                else
                    tvStatus.scrollTo(0,0);

                // The whole log, not just the new line, is saved as slot 0 on each append.
                Helper.WriteHistory(curPushViewId,0,tvStatus.getText().toString());
            }
            else if(msg.what==JNIMethodPost.STATUS_SHOWMEMORY){
                showMemory();
                // Re-posting itself keeps the memory log going every 60 s until removeMessages is
                // called in onClick or when a run is confirmed.
                handler.sendEmptyMessageDelayed(JNIMethodPost.STATUS_SHOWMEMORY,60000);
            }
            else if(msg.what==JNIMethodPost.STATUS_SHOWMEMORYRESULT){

                String s = getScreenInfo();
                String prefix="";

                // These are queued, not shown at once, so when the memory-tab switch below happens
                // they are handled afterwards and saved under the memory tab's history.
                CallBackLogtxt("欢迎使用白瞳app");

                s += "\n安卓版本：\n"+getSysInfo();

                CallBackFinish(s,"");

                // read before onClick, which clears the memory test file
                long lastResult=getLastMemtestResult();
                // onClick switches to the memory tab, unless storage permission is missing, in
                // which case it returns early and the tab id stays 0. The estimate posted
                // afterwards is the last result shown.
                if(lastResult>0){//free memory
                    onClick(btnBustMemory);
                    double dfree=lastResult;
                    String suggested="";
                    // The three divisions turn bytes into GiB, e.g. 3,758,096,384 bytes give 3.5,
                    // which falls in the 3.4 to 5.0 band and suggests 6G.
                    dfree/=1024;
                    dfree/=1024;
                    dfree/=1024;
                    if(dfree>=5.0)
                        suggested=">=8G";
                    else if(dfree>=3.4 && dfree<5.0 )
                        suggested="6G";
                    else if(dfree>=2.6 && dfree<3.4 )
                        suggested="4G";
                    else if(dfree>=1.8 && dfree<2.6 )
                        suggested="3G";
                    else if(dfree>=0.8 && dfree<1.8 )
                        suggested="2G";
                    else
                        suggested="<=1G";

                    prefix ="有效填充内存：\n";
                    // Two decimals in the default locale, e.g. 3.50.
                    prefix +=String.format("%.2f", dfree)+" GB\n";
                    prefix +="预估总内存量：\n"+suggested;

                    CallBackLogtxt("成功读取到内存测试结果！");
                    CallBackFinish(prefix,"");
                }
            }
        }
    };

    //adjust old source code result to display
    void adjustOldResult(String val)
    {
        // Example: "Single\n1234||0.8\nMulti\n5678" splits into four lines and gives two rows, the
        // first with value 1234 and delta 0.8, the second with value 5678 and an empty delta. An
        // odd line count, or empty text, which split returns as one empty element, gives one row
        // labelled 结果 holding the whole text.
        avContents.clear();

        String[] splited = val.split("\n");

        if(splited.length>0 && splited.length % 2 == 0) {
            // pairs of item line and value line, value may carry "||delta"
            for(int i=0;i<splited.length;i+=2)
            {
                ResultContent resultContent = new ResultContent();
                resultContent.setItem(splited[i]);

                // A "||" at position 0 is not split, so that line stays whole as the value.
                if(splited[i+1].indexOf("||")>0){
                    String[] splited1=splited[i + 1].split("\\|\\|");
                    resultContent.setValueData(splited1[0]);
                    resultContent.setDelta(splited1[1]);
                }
                else {
                    resultContent.setValueData(splited[i + 1]);
                    resultContent.setDelta("");
                }

                avContents.add(resultContent);
            }
        }else {
            ResultContent resultContent = new ResultContent();
            resultContent.setItem("结果");
            resultContent.setValueData(val);
            resultContent.setDelta("");

            avContents.add(resultContent);
        }

        ((ResultListViewAdapter) avListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Called on every tab switch, which is why the startup branch reads the last memory result
     * before calling onClick.
     */
    public native void clearMemTestFile();

    public native void quitNotification();

    /**
     * Stays 0 until a tab is clicked. At 0, history writes use id 0 and onPause keeps the process
     * alive.
     */
    private int curPushViewId=0;
    @Override
    public void onClick(View v) {

        // Without write permission the tab does not switch. A dialog explains the need and the
        // system prompt is requested again.
        if(!verifyStoragePermissions(this)) {
            AlertDialog.Builder pop = new AlertDialog.Builder(this);
            pop.setIcon(R.drawable.icon);
            pop.setTitle("需要权限");
            pop.setMessage("抱歉，请赋予文件写入权限！");
            pop.show();

            requestStoragePermissions(this);
            return;
        }

        curPushViewId=v.getId();
        // The available-memory log belongs to the memory tab; another tab stops it.
        if(curPushViewId != R.id.buttonMEM)
            handler.removeMessages(JNIMethodPost.STATUS_SHOWMEMORY);

        //clear UI
        avContents.clear();
        ((ResultListViewAdapter) avListView.getAdapter()).notifyDataSetChanged();
        tvStatus.setText("");
        setPrgbar(0);

        clearMemTestFile();

        //load old data
        tvStatus.setText(Helper.LoadHistory(curPushViewId,0));
        // Same bottom-scroll computation as in the log branch of the handler.
        final int h1 = tvStatus.getLayout().getLineTop(tvStatus.getLineCount()) - tvStatus.getHeight();

        if(h1 > 0)
            tvStatus.scrollTo(0,h1);
        else
            tvStatus.scrollTo(0,0);

        adjustOldResult(Helper.LoadHistory(curPushViewId,1));

        switch (v.getId())
        {
            case R.id.buttonCPU:
                tvContent.setText(R.string.contentCPU);
                // Each source adds a line only when Helper returns a non-empty match for its key.
                String cpuinfo=Helper.loadSYS("/proc/cpuinfo");
                String key="Hardware";
                String line=Helper.getLineFromMutiline(cpuinfo,key);
                if(line.length()>0) {
                    tvContent.setText(tvContent.getText() + "\n/proc/cpuinfo：\n" + line);
                }

                key="ro.board.platform";
                // The build.prop text is read once and searched for two keys.
                String s=Helper.loadSYS("/system/build.prop");
                line=Helper.getLineFromMutiline(s,key);
                if(line.length()>0) {
                    tvContent.setText(tvContent.getText()+"\n/system/build.prop：\n" + line);
                }

                key="ro.mediatek.platform";
                line=Helper.getLineFromMutiline(s,key);
                if(line.length()>0) {
                    tvContent.setText(tvContent.getText()+"\n" + line);
                }
                // The first button, labelled btnCPU2, runs bustCPUExam after a dialog; the second,
                // labelled btnCPU, runs bustCPU directly.
                btnOp1.setText(R.string.btnCPU2);
                btnOp1.setVisibility(View.VISIBLE);
                btnOp2.setText(R.string.btnCPU);
                btnOp2.setVisibility(View.VISIBLE);

                //update UI selected
                btnBustCPU.setAlpha(1.0f);
                btnBustMemory.setAlpha(0.5f);
                btnBustEMMC.setAlpha(0.5f);
                btnScreenInfo.setAlpha(0.5f);
                break;
            case R.id.buttonMEM:
                tvContent.setText(R.string.contentMEM);
                cpuinfo=Helper.loadSYS("/proc/meminfo");
                key="MemTotal";
                line=Helper.getLineFromMutiline(cpuinfo,key);
                if(line.length()>0) {
                    tvContent.setText(tvContent.getText() + "\n/proc/meminfo：\n" + line);
                }

                cpuinfo=Helper.loadSYS("/proc/mtk_memcfg/memory_layout");
                key="Memory";
                line=Helper.getLineFromMutiline(cpuinfo,key);
                if(line.length()>0) {
                    tvContent.setText(tvContent.getText() + "\n/proc/mtk_memcfg/memory_layout：\n" + line);
                }
                btnOp1.setText(R.string.btnMEM);
                btnOp1.setVisibility(View.VISIBLE);
                // Only one test exists for memory, so the second button is hidden.
                btnOp2.setVisibility(View.INVISIBLE);

                //update UI selected
                btnBustCPU.setAlpha(0.5f);
                btnBustMemory.setAlpha(1.0f);
                btnBustEMMC.setAlpha(0.5f);
                btnScreenInfo.setAlpha(0.5f);
                break;
            case R.id.buttonDISK:
                tvContent.setText(R.string.contentDISK);
                String dfresult=Helper.shellExec("df -h");
                String[] splited = dfresult.split("\n");
                for (int i = 0; i < splited.length; i++)
                    if(splited[i].contains("emulated"))
                    {
                        // The line is cut after the first %, e.g. "/data/media 110G 40G 70G 37%
                        // /storage/emulated" gives "/data/media 110G 40G 70G 37%". Only the first
                        // line that contains "emulated" is used.
                        int idx = splited[i].indexOf("%");
                        String txt = splited[i];
                        if(idx > 0)
                            txt = splited[i].substring(0,idx+1);
                        tvContent.setText(tvContent.getText() + "\ndf -h：(总共、已用、剩余、使用占比）\n" + txt);
                        break;
                    }

                btnOp1.setText(R.string.btnDISK1);
                btnOp1.setVisibility(View.VISIBLE);
                btnOp2.setText(R.string.btnDISK2);
                btnOp2.setVisibility(View.VISIBLE);

                //update UI selected
                btnBustCPU.setAlpha(0.5f);
                btnBustMemory.setAlpha(0.5f);
                btnBustEMMC.setAlpha(1.0f);
                btnScreenInfo.setAlpha(0.5f);
                break;
            case R.id.buttonSCREEN:
                // Opens RankActivity and leaves the operation buttons and the other tabs' alpha as
                // they were. With this id set, onPause does not end the process.
                startActivity(new Intent(this, RankActivity.class));
                break;
        }
    }

    @Override
    public void onResponse(String result,String method) {

        // The announcement replaces the tab text; any other reply is appended to the log through
        // the handler.
        if(method.equals(messageType_GetAnnouncement)) {
           tvContent.setText(result);
        }
        else{
            CallBackLogtxt(result);
        }
    }
}
