/*
 * Shows a paged walkthrough (guideline, onboarding or news) from a list of items passed in the
 * launching Intent, and records viewing statistics. The static factories pack the item list and
 * the category into the Intent, and onCreate unpacks both, rejecting a missing category and
 * closing at once on an empty list. initViews wires the buttons, then initViewPager builds the
 * adapter and a page callback that updates the indicator and the Next button label and records
 * each item the first time it is shown. On destroy, the items never shown and the last page
 * reached are logged through StatisticLogHandler.
 */
package cydania.g360.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import cydania.g360.R;
import cydania.g360.data.walkthrough.WalkthroughCategory;
import cydania.g360.data.walkthrough.WalkthroughModel;
import cydania.g360.db.StatisticLogHandler;
import cydania.g360.logic.MomentWebService;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.List;

public class ActWalkthrough extends AppCompatActivity {

    public static final int RC_WALKTHROUGH = 3949;
    public static final String EXTRA_NEWS_LIST = "extra.news.list";
    public static final String EXTRA_CATEGORY = "extra.is.guideline";
    public static final String FLAG_ONBOARD_SHOWED = "ONBOARD_SHOWED";
    public static final String FLAG_GUIDE_SHOWED = "GUIDE_SHOWED";
    public static final String LAST_NEWS_DATE = "news.last.get.date";

    private List<WalkthroughModel> list;
    private ViewPager2 viewPager;
    private WalkthroughAdapter adapter;
    private TextView pageIndicator;
    private boolean isEnd = false;
    private WalkthroughCategory category;

    /**
     * The category goes in as a Serializable extra because enums are Serializable, and onCreate
     * reads it back with getSerializableExtra.
     */
    public static Intent createIntent(Context context, ArrayList<WalkthroughModel> walkthroughModels, WalkthroughCategory category) {
        Intent intent = new Intent(context, ActWalkthrough.class);
        intent.putParcelableArrayListExtra(EXTRA_NEWS_LIST, walkthroughModels);
        intent.putExtra(EXTRA_CATEGORY, category);
        return intent;
    }

    /**
     * Builds the fixed guideline set of seven entries. Each carries a bundled drawable resource as
     * its last argument, which the adapter shows when no remote image applies.
     */
    public static Intent createGuidelineIntent(Context context, WalkthroughCategory category){
        Intent intent = new Intent(context, ActWalkthrough.class);
        ArrayList<WalkthroughModel> walkthroughModels = new ArrayList<>();
        walkthroughModels.add(new WalkthroughModel("c1130126-dab9-45a7-bc35-62cfb37c544f", "WELCOME", "Asset Atlas 360 is a comprehensive GIS toolkit to mobilize your asset data.", null, null,  R.drawable.guidline_welcome));
        walkthroughModels.add(new WalkthroughModel("4c9ca02a-1fcf-4687-857b-09b0885d296f", "COLLECT & SHARE", "Capture field asset location data, and photos that sync instantly to colleagues.", null, null, R.drawable.guideline_collect));
        walkthroughModels.add(new WalkthroughModel("20ad0d1b-bae2-4a5f-86e3-d09be6515429", "INSPECT ASSETS", "Use asset location and smart forms to track maintenance needs.", null, null, R.drawable.guideline_inspect));
        walkthroughModels.add(new WalkthroughModel("cefa4297-f047-424a-9295-c51dc9d3b874", "LOCATE & SURVEY", "Optionally connect cable location devices and high precision antenna to capture assets.", null, null, R.drawable.guideline_locate));
        walkthroughModels.add(new WalkthroughModel("8c55647f-f63c-45cd-9f96-cd2096bead74", "IMPORT & EXPORT", "Transfer asset data to and from GIS and CAD systems.", null, null, R.drawable.guideline_import));
        walkthroughModels.add(new WalkthroughModel("dacc02e5-a055-48c1-9138-714e6ccbb4ef", "FREE YOUR WORKFLOW", "Build a digital geospatial capture, inspection, and reporting workflow for your team today.", null, null, R.drawable.guideline_workflow));
        walkthroughModels.add(new WalkthroughModel("527109d0-a120-44ad-b56a-2e5ea6ce15b0", "GET STARTED", "Asset Atlas 360 is powerful, so explore the knowledge base. Get started by opening the collector playground project, capture some field data then view on the portal.", null, null, R.drawable.guideline_getstarted));

        intent.putParcelableArrayListExtra(EXTRA_NEWS_LIST, walkthroughModels);
        intent.putExtra(EXTRA_CATEGORY, category);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        // The category is required by the back handling, the title switch and every statistic
        // call, so a missing one fails here rather than later.
        category = (WalkthroughCategory) getIntent().getSerializableExtra(EXTRA_CATEGORY);

        if(category == null){
            throw(new IllegalArgumentException("Walkthrough category must not be null"));
        }

        list = getIntent().getParcelableArrayListExtra(EXTRA_NEWS_LIST);
        // On a null or empty list the views are never set up, so viewPager stays null and
        // sendClosedStatistic logs nothing when onDestroy runs after finish().
        if(list == null || list.isEmpty()){
            Toast.makeText(this, "There is no available news", Toast.LENGTH_SHORT).show();
            finish();
        }else{
            initViews();
            initViewPager();
        }
    }

    @Override
    public void onBackPressed() {
        // During the guideline the system back key is ignored, so the only ways out are the Cancel
        // button or Next on the last page.
        if(category == WalkthroughCategory.Guideline){
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        sendClosedStatistic();
        super.onDestroy();
    }

    private void initViews(){
        pageIndicator = findViewById(R.id.viewPagerIndicatorsAct);
        viewPager = findViewById(R.id.viewPager2Act);


        // Title text is chosen per category; the switch has no default, so any other category
        // keeps whatever the layout supplies.
        switch (category){
            case Guideline:
                ((TextView) findViewById(R.id.walkthroughTitle)).setText("");
                break;
            case Onboarding:
                ((TextView) findViewById(R.id.walkthroughTitle)).setText("Onboard");
                break;
            case WhatsNew:
                ((TextView) findViewById(R.id.walkthroughTitle)).setText("News");
                break;
        }

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isEnd is kept by the page callback, so on the last page this button finishes the
                // activity instead of moving on.
                if(isEnd){
                    finish();
                }else{
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                }
            }
        });

        findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ViewPager2 clamps the index, so on the first page this leaves the pager where it
                // is.
                viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViewPager(){
        // The web service is fetched only when Controller reports it is initialized; otherwise the
        // adapter gets null and shows only bundled drawables.
        MomentWebService webService = null;
        if(Controller.isInitialized()){
            webService = ((MomentApp)getApplication()).getWebService();
        }
        adapter = new WalkthroughAdapter(list, webService);
        viewPager.setAdapter(adapter);
        viewPager.setUserInputEnabled(true);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Set directly because the indicator must read "1/N" before any page is selected; with
        // seven items it shows "1/7".
        pageIndicator.setText("1/" + adapter.getItemCount());

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {

                // Positions are zero-based, so position 6 of seven items shows "7/7".
                pageIndicator.setText((position+1) + "/" + adapter.getItemCount());
                // A single item is the first and last page at once, so Next turns into "Get
                // started" and finishes on the next press. On the last page of several, for
                // example position 6 of 7, the same happens; any earlier page resets the label to
                // "Next".
                if(adapter.getItemCount() == 1){
                    isEnd = true;
                    ((Button)findViewById(R.id.btnNext)).setText("Get started");
                }else if(position == adapter.getItemCount()-1){
                    isEnd = true;
                    ((Button)findViewById(R.id.btnNext)).setText("Get started");
                }else{
                    isEnd = false;
                    ((Button)findViewById(R.id.btnNext)).setText("Next");
                }

                // list and the adapter hold the same list, so position indexes the same item the
                // page shows.
                walkthroughItemShown(list.get(position));

                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }

    //*********************** STATISTIC relevant code
    private void walkthroughItemShown(WalkthroughModel item){
        // The shown flag limits the viewed statistic to one entry per item, even when the user
        // pages back and forth.
        if(!item.isShown()){
            item.setShown(true);
            StatisticLogHandler.getInstance().saveWalkthroughViewedStatistic(item.id, category);
        }
    }

    private void sendClosedStatistic(){
        // Each guard covers an early exit: category null after the throw in onCreate, or list
        // empty so viewPager was never assigned.
        if(list != null && viewPager != null && category != null){
            ArrayList<String> notShown = new ArrayList<>();
            for(WalkthroughModel item : list){
                if(!item.isShown()){
                    notShown.add(item.id);
                }
            }
            // The current page is sent one-based. For example, closing on page 3 of 7 after
            // viewing only pages 1 to 3 sends four ids, a size of 7 and a page of 3.
            StatisticLogHandler.getInstance().saveWalkthroughSkippedStatistic(notShown, list.size(), viewPager.getCurrentItem()+1, category);
        }
    }
}
