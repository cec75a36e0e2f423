/*
 * Hosts the app's four-tab home screen: a pager holding four fragments, with four text tabs that
 * are restyled both when a tab is clicked and when the pager settles on a page. onCreate first
 * sends an asynchronous version check, then clears the first-login flag if this is the first
 * login, then sets up the image loader, the views and the listeners in that order, because
 * initEven needs the views that initView finds. The shown page is saved into currIndex on pause
 * and restored on start. Leaving by Back takes two presses within two seconds. A newer forced
 * version opens a dialog that only its two buttons can close.
 */
package com.cyrano.zyyd_new.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.FragmentViewPagerAdapter;
import com.cyrano.zyyd_new.fragment.AttentionsFragment;
import com.cyrano.zyyd_new.fragment.ControlViewPager;
import com.cyrano.zyyd_new.fragment.DownloadFragment;
import com.cyrano.zyyd_new.fragment.FirstPageFragment;
import com.cyrano.zyyd_new.fragment.PersonFragment;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.info.VersionInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.CacheUtils;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private ControlViewPager viewPager;

    private TextView txt_main;
    private TextView txt_attention;
    private TextView txt_download;
    private TextView txt_person;

    private ArrayList<Fragment> list;
    private FragmentViewPagerAdapter fragmentViewPagerAdapter;

    /**
     * Page shown by onStart; onPause stores the pager's current item here, and it is set to 0
     * after a first login.
     */
    private int currIndex = 0;

    private VersionInfo versionInfo;
    private Gson gson;
    /**
     * Installed versionName parsed as a float, compared with the server's version; for example
     * "1.2" becomes 1.2f, so a server value of "1.3" counts as newer.
     */
    private float version_num = 0;

    /**
     * Static, so the flag is shared by every instance; the first Back press sets it and a timer
     * clears it after 2000 ms.
     */
    private static Boolean isExit = false;

    String dd_login;
    SharedPreferences userinfo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Runs before any view exists; the response arrives asynchronously later and may open the
        // update dialog on top of the finished layout.
        getModuleAppVersion();

        PersonSharedPreferences sharedPreferences = new PersonSharedPreferences(this);
        CountInfo countInfo = sharedPreferences.getUserInfo();
        // Runs only when the user is logged in and the launching intent carries isFirstLogin true;
        // a missing extra counts as false.
        if (PersonUtil.isLogin(MainActivity.this) && getIntent().getBooleanExtra("isFirstLogin", false)) {
            currIndex = 0;//登陆成功之后直接跳转到首页
            countInfo.setIsfirst(false);//不是第一次登陆
            sharedPreferences.saveUserInfo(countInfo);
            Utils.welcome(MainActivity.this, 0.40f);
            Utils.exit();
        }
        initImageLoader();
        initView();
        initEven();
    }

    private void initImageLoader() {
        // 初始化ImageLoader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MainActivity.this).diskCache(new UnlimitedDiskCache(new CacheUtils(this).getImageCacheFile())).build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate, so viewPager exists; it brings back the page saved in onPause or
        // chosen after login.
        viewPager.setCurrentItem(currIndex);
    }

    private void initView() {
        txt_main = (TextView) findViewById(R.id.txt_main);
        // Page 0 is shown first, so its tab starts selected to match.
        txt_main.setSelected(true);
        txt_attention = (TextView) findViewById(R.id.txt_attention);
        txt_download = (TextView) findViewById(R.id.txt_download);
        txt_person = (TextView) findViewById(R.id.txt_person);
        viewPager = (ControlViewPager) findViewById(R.id.viewpager_main);
        list = new ArrayList<Fragment>();

        // The order of adds fixes the page indices 0 to 3 that onClick and onPageSelected map to
        // the four tabs.
        list.add(new FirstPageFragment());
        list.add(new AttentionsFragment());
        list.add(new DownloadFragment());
        list.add(new PersonFragment());
        fragmentViewPagerAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(fragmentViewPagerAdapter);
        viewPager.setCurrentItem(0);

        // A limit of 3 with four pages keeps every page alive once it has been created, so
        // switching tabs does not rebuild fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setScanScroll(false);
    }

    private void initEven() {
        txt_main.setOnClickListener(this);
        txt_attention.setOnClickListener(this);
        txt_download.setOnClickListener(this);
        txt_person.setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Each case resets all tabs, then highlights the tab for the new page; positions
            // outside 0 to 3 change nothing.
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        fontToGray();
                        txt_main.setSelected(true);
                        txt_main.setTextColor(Color.parseColor("#F44336"));
                        // Turns the scan-scroll flag back off once a page is selected, undoing the
                        // true that onClick sets before switching.
                        viewPager.setScanScroll(false);
                        break;
                    case 1:
                        fontToGray();
                        txt_attention.setSelected(true);
                        txt_attention.setTextColor(Color.parseColor("#F44336"));
                        viewPager.setScanScroll(false);
                        break;
                    case 2:
                        fontToGray();
                        txt_download.setSelected(true);
                        txt_download.setTextColor(Color.parseColor("#F44336"));
                        viewPager.setScanScroll(false);
                        break;
                    case 3:
                        fontToGray();
                        txt_person.setSelected(true);
                        txt_person.setTextColor(Color.parseColor("#F44336"));
                        viewPager.setScanScroll(false);
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens an analytics page session under this name; onPause closes the same name, so the
        // two must stay paired.
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        // Saved before the activity leaves the foreground so onStart can return to the same page.
        currIndex = viewPager.getCurrentItem();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    public void onBackPressed() {
        exitBy2Click();
    }


    /**
     * 双击退出函数
     */
    private void exitBy2Click() {
        // First press arms the flag and shows a hint; a second press while the flag is still set,
        // that is within 2 seconds, exits.
        if (!isExit) {
            isExit = true; // 准备退出
            Toast.makeText(this, "再按一次退出中邮阅读", Toast.LENGTH_SHORT).show();
            // The timer task runs on the Timer's own thread and only clears the flag, touching no
            // views.
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 2秒后重置退出标志
        } else {
            // Exit path: sends the user to the home screen, stores the login state as false,
            // finishes, signs the analytics profile off and then ends the whole process with
            // System.exit(0).
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            PersonSharedPreferences sharedPreferences = new PersonSharedPreferences(this);
            sharedPreferences.saveLoginState(false);
            this.finish();
            MobclickAgent.onProfileSignOff();
            System.exit(0);
        }
    }


    public void onClick(View v) {
        // Set to true before the tab switch; onPageSelected sets it back to false once the new
        // page is selected.
        viewPager.setScanScroll(true);
        switch (v.getId()) {
            case R.id.txt_main:
                fontToGray();
                viewPager.setCurrentItem(0);
                txt_main.setSelected(true);
                txt_main.setTextColor(Color.parseColor("#F44336"));
                break;
            case R.id.txt_attention:
                fontToGray();
                viewPager.setCurrentItem(1);
                txt_attention.setSelected(true);
                txt_attention.setTextColor(Color.parseColor("#F44336"));
                break;
            case R.id.txt_download:
                fontToGray();
                viewPager.setCurrentItem(2);
                txt_download.setSelected(true);
                txt_download.setTextColor(Color.parseColor("#F44336"));
                break;
            case R.id.txt_person:
                fontToGray();
                viewPager.setCurrentItem(3);
                txt_person.setSelected(true);
                txt_person.setTextColor(Color.parseColor("#F44336"));
                break;
        }
    }

    //将所有文字置成灰色
    private void fontToGray() {
        // Resets every tab to the shared unselected color and clears its selected state; each
        // caller then highlights exactly one tab.
        txt_main.setTextColor(Color.parseColor("#656565"));
        txt_attention.setTextColor(Color.parseColor("#656565"));
        txt_download.setTextColor(Color.parseColor("#656565"));
        txt_person.setTextColor(Color.parseColor("#656565"));

        txt_main.setSelected(false);
        txt_attention.setSelected(false);
        txt_download.setSelected(false);
        txt_person.setSelected(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getModuleAppVersion() {
        // Parses the installed versionName, for example "2.1" gives 2.1f, for the comparison made
        // when the response arrives.
        version_num = Float.valueOf(getAppVersion());
        RequestParams params = new RequestParams();
        gson = new Gson();
        // act names the server call; param carries JSON built by ParamsFactory from the current
        // user id and the installed version.
        params.put("act", "module.app.version.get");
        params.put("param", gson.toJson(ParamsFactory.getModuleAppVersion(PersonUtil.getCurrentUserId(this), getAppVersion())));
        HttpClient.post("http://api.books.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                Log.i(MainActivity.class.getSimpleName(), String.valueOf(responseBody));
                if (responseBody != null) {
                    // HTML escaping is turned off for this parse.
                    gson = new GsonBuilder().disableHtmlEscaping().create();
                    versionInfo = gson.fromJson(responseBody, VersionInfo.class);
                    // The dialog appears only when is_compel is "1" and the server version is
                    // numerically greater; for example server "1.3" against installed 1.2 shows
                    // it, while equal versions do not.
                    if (versionInfo != null && versionInfo.getIs_compel().equals("1") && Float.valueOf(versionInfo.getVersion_num()) > version_num) {
                        showUpdateDialog();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    private String getAppVersion() {
        // Stays empty if the package lookup fails.
        String version = "";
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packinfo = pm.getPackageInfo(getPackageName(), 0);
            version = packinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private void showUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发现新版本，不升级将不能使用，是否升级？");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // Back and outside touches cannot dismiss the dialog, so the user must choose update or
        // cancel.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.create().cancel();
                // A blank or whitespace-only address gives a toast; otherwise the address is
                // opened with ACTION_VIEW in whatever app handles it.
                if (!versionInfo.getDownload_address().trim().isEmpty()) {
                    Uri downloadUri = Uri.parse(versionInfo.getDownload_address());
                    startActivity(new Intent(Intent.ACTION_VIEW, downloadUri));
                } else {
                    Toast.makeText(MainActivity.this, "下载地址为空", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.create().cancel();
                // Declining the update closes this activity.
                finish();
            }
        });
        builder.create().show();
    }

}
