/*
 * Shows up to four magazine entries in four fixed slots, each with a cover image and a title. The
 * entries come either from the fragment arguments or, when none were passed, from a POST request
 * carrying the page number and the logged-in user's id. Slots past the end of the list, and slots
 * whose entry is null, are hidden. Tapping a slot opens the directory screen for that entry, but
 * only when a network is available. The isSuccess_fivestar flag holds back the base class's normal
 * view until the slots have been filled.
 */
package com.cyrano.zyyd_new.fivestar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.info.FiveStarInfomationListInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.MyImageLoader;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FiveStarViewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The four slot layouts, set in initView from layout1 to layout4; slot i shows list entry i,
     * and onClick maps each id back to the same index.
     */
    private LinearLayout[] rela_position = new LinearLayout[4];

    private String nameString;

    /**
     * Page number sent in the request parameters; it is read only from the "page_num" argument.
     */
    private String page_num;

    /**
     * Set once the slots are filled from either source; until then tryToShowNormalView does
     * nothing.
     */
    private boolean isSuccess_fivestar;

    /**
     * Entries shown in the slots; null means no list was passed in, which makes loadData fetch
     * one.
     */
    private List<FiveStarInfomationListInfo> fiveStarInfomationInfo;

    public FiveStarViewFragment() {

    }

    public FiveStarViewFragment(String page_num) {
        Bundle bundle = new Bundle();
        bundle.putString("page_num", page_num);
        setArguments(bundle);
    }

    /**
     * Storing the list as a Serializable argument lets loadData skip the network request entirely.
     */
    public FiveStarViewFragment(String page_num, ArrayList<FiveStarInfomationListInfo> fiveStarInfomationInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("page_num", page_num);
        bundle.putSerializable("infos", fiveStarInfomationInfo);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before super.onCreateView, so page_num and the list are already set
        // for anything the base class runs there.
        if (getArguments() != null) {
            page_num = getArguments().getString("page_num");
            if (getArguments().getSerializable("infos") != null) {
                fiveStarInfomationInfo = (List<FiveStarInfomationListInfo>) getArguments().getSerializable("infos");
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, but before a successful load the override below ignores the call.
        tryToShowNormalView();
    }

    private void getFiveStar() {
        mGson = new Gson();
        RequestParams params = new RequestParams();
        // Stays null for a logged-out user, so the parameter is then built with a null id.
        String user_id = null;
        if (PersonUtil.isLogin(getActivity())) {
            user_id = PersonUtil.getCurrentUserId(getActivity());
        }

        Param param = ParamsFactory.getFiveStarParam(user_id, page_num);
        params.put("act", "module.app.push.list");
        params.put("param", mGson.toJson(param));
        HttpClient.post("http://api.magazine-host.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, String responseString) {
                try {
                    JSONObject object = new JSONObject(responseString);
                    JSONObject result = object.getJSONObject("result");
                    StatusInfo statusInfo = mGson.fromJson(result.getString("status_info"), StatusInfo.class);
                    // Only status code 100 fills the slots; any other code, like a network
                    // failure, shows the error view, which also closes the progress dialog.
                    if (statusInfo.getStatus_code() == 100) {
                        // The list is replaced rather than appended to, so a repeated fetch does
                        // not mix old and new entries.
                        fiveStarInfomationInfo = new ArrayList<>();
                        List<FiveStarInfomationListInfo> firestarinfomations = mGson.fromJson(
                                result.getJSONObject("column_info").getString("columndetail"),
                                new TypeToken<List<FiveStarInfomationListInfo>>() {
                                }.getType());
                        fiveStarInfomationInfo.addAll(firestarinfomations);
                        // Slots are filled before the flag is set and the normal view is
                        // requested, so the view appears already populated.
                        setFiveStar();
                        isSuccess_fivestar = true;
                        tryToShowNormalView();
                    } else {
                        showErrorView();
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    // A malformed response, like a failure, shows the error view.
                    e.printStackTrace();
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                showErrorView();
            }
        });
    }

    private void setFiveStar() {
        // Always loops exactly four times, whatever the list size; with two entries, slots 0 and 1
        // are filled and slots 2 and 3 are made invisible. Entries past the fourth are never
        // shown.
        for (int i = 0; i < 4; i++) {
            if (i < fiveStarInfomationInfo.size()) {
                fillSlot(rela_position[i], i);
            } else {
                rela_position[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void fillSlot(View view, int i) {
        // A null entry inside the list hides its slot instead of leaving whatever the slot showed
        // before.
        if (fiveStarInfomationInfo.get(i) != null) {
            ImageView img_cover = (ImageView) view.findViewById(R.id.img_conver);
            MyImageLoader.loadBitmap(fiveStarInfomationInfo.get(i).getLastest_image(), img_cover, getActivity(), R.drawable.magazine_default);
            // nameString is overwritten for each slot, so after setFiveStar it holds the title of
            // the last filled slot.
            nameString = fiveStarInfomationInfo.get(i).getItem_name();

            TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
            txt_title.setText(nameString);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // With no network available, the tap is ignored without any message.
        if (Utils.isNetworkAvailable(getActivity())) {
            switch (v.getId()) {
                case R.id.layout1:
                    startActivityByPosition(0);
                    break;
                case R.id.layout2:
                    startActivityByPosition(1);
                    break;
                case R.id.layout3:
                    startActivityByPosition(2);
                    break;
                case R.id.layout4:
                    startActivityByPosition(3);
                    break;
            }
        }
    }

    private void startActivityByPosition(int position) {
        Intent intent = new Intent(getActivity(), MagazineDirectoryActivity.class);
        MagazineListInfo magazineListInfo = new MagazineListInfo();
        // Only the latest id, item id and description are copied; the entry's item id becomes the
        // magazine id for the directory screen.
        magazineListInfo.setLastest_id(fiveStarInfomationInfo.get(position).getLastest_id());
        magazineListInfo.setMagazine_id(fiveStarInfomationInfo.get(position).getItem_id());
        magazineListInfo.setContent(fiveStarInfomationInfo.get(position).getDescription());
        intent.putExtra("magazineListInfo", magazineListInfo);
        getActivity().startActivity(intent);
    }

    @Override
    protected int getRootViewResId() {
        return R.layout.fivestar_fourview;
    }

    @Override
    public void initView() {
        // The order of these lookups fixes which list index each slot shows.
        rela_position[0] = (LinearLayout) findViewById(R.id.layout1);
        rela_position[1] = (LinearLayout) findViewById(R.id.layout2);
        rela_position[2] = (LinearLayout) findViewById(R.id.layout3);
        rela_position[3] = (LinearLayout) findViewById(R.id.layout4);
    }

    @Override
    public void initEvent() {
        for (int i = 0; i < rela_position.length; i++) {
            // Every slot gets this listener, including slots later hidden by setFiveStar.
            rela_position[i].setOnClickListener(this);
        }
    }

    @Override
    public void loadData() {
        // A fragment built with a list goes straight to setFiveStar; one built with only a page
        // number fetches the list first, and its slots stay unfilled until the response arrives.
        if (fiveStarInfomationInfo == null) {
            getFiveStar();
        } else {
            setFiveStar();
            isSuccess_fivestar = true;
            tryToShowNormalView();
        }
    }

    // Only switch to the normal view once the data has been loaded
    @Override
    public void tryToShowNormalView() {
        // The base method is called only after a load has succeeded; failures go to showErrorView
        // instead.
        if (isSuccess_fivestar) {
            super.tryToShowNormalView();
        }
    }

}
