/*
 * Builds the home tab. It shows an auto-playing image banner, a rotating broadcast text line, the
 * device model, a price and a main button whose target depends on an assessment status.
 * onCreateView configures the banner and starts the banner and broadcast requests once per view.
 * onResume reloads the assessment data each time. Each request runs inside async and then switches
 * to activity?.runOnUiThread before it touches views or fields, so a result that arrives with no
 * activity is dropped. The button handler reads dq_status, menus and categoryList, which only
 * reqData fills in.
 */
package com.jalrevia.lu

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jalrevia.lu.service.AssessmentOptions
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.isLoggedIn
import com.jalrevia.lu.util.safeDismiss
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.util.tag_step
import com.youth.banner.Banner
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader
import kotlinx.coroutines.experimental.async

class FirstTabFragment : Fragment() {
    /**
     * xlbData holds the broadcast messages, and xlbIndex is the one last shown, starting at -1
     * before any is shown.
     */
    val xlbData= mutableListOf<String>()
    var xlbIndex = -1;
    private val bannerData = mutableListOf<String>()
    /**
     * Starts at 1, so a tap made before reqData answers takes the AssessmentPhoneActivity branch.
     */
    var dq_status = 1;
    var menus: ArrayList<Int>? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    lateinit var root:View
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root =  inflater.inflate(R.layout.fragment_first_tab, container, false)
        // The loader accepts either a drawable resource id (Int) or a URL string, and any other
        // path type leaves the ImageView unchanged.
        root.findViewById<Banner>(R.id.banner).setImageLoader(object :ImageLoader(){
            override fun displayImage(context: Context?, path: Any, imageView: ImageView?) {
                if (imageView != null) {
                    if (path is Int){
                        imageView.setImageResource(path);
                    } else if (path is String) {
                        Glide.with(this@FirstTabFragment).load(path).fitCenter().into(imageView);
                    }
                }
            }
        });
        root.findViewById<Banner>(R.id.banner)?.setOnPageChangeListener( object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {
            }

            // The text advances one message per onPageScrolled call, and ViewPager can make this
            // call several times during one page change, so the text is not tied to a specific
            // banner page.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                view!!.findViewById<TextView>(R.id.textView30)?.visibility = if (xlbData.size == 0) View.INVISIBLE else View.VISIBLE
                if (xlbData.size == 0) {
                    return;
                }
                // The index moves forward and wraps to 0. With 3 messages it goes -1→0, 0→1, 1→2,
                // then 2→0 because 2 > 2 is false.
                xlbIndex = if(xlbData.size -1 > xlbIndex && xlbIndex >= 0) xlbIndex + 1 else 0;
                view!!.findViewById<TextView>(R.id.textView30)?.setText( xlbData[xlbIndex]);
            }
        });
        root.findViewById<Banner>(R.id.banner)?.isAutoPlay(true);
        root.findViewById<Banner>(R.id.banner)?.setDelayTime(1500);
        root.findViewById<Banner>(R.id.banner)?.setIndicatorGravity(6);
        root.findViewById<Banner>(R.id.banner)?.setBannerStyle(1);
        val modelV = root.findViewById<TextView>(R.id.textView34);
        // This shows the same Build.MODEL value that reqData sends to the assessment request.
        modelV.setText(Build.MODEL);

        // Both requests run only when the view is created, unlike reqData, which runs on every
        // resume.
        reqIndexBanner();
        reqIndexXLB();
        return root
    }

    private fun reqIndexXLB () {
        async() {
            val response = ServiceMgr.luService.broadcastList().safeExecute();
            activity?.runOnUiThread {
                // Error responses, including the code 600 fallback, have a null body, so only a
                // successful status == 1 reply changes state.
                if (response.isSuccessful && response.body()?.status == 1) {
                    // The list is cleared only on a successful reply, so a failed request keeps
                    // the messages already shown.
                    xlbData.clear();
                    response.body()?.let {
                        it.data?.msgList?.let { xlbData.addAll(it); };
                    };
                }
                // Visibility is refreshed whether or not the request succeeded, and the text stays
                // hidden while the list is empty.
                view?.findViewById<TextView>(R.id.textView30)?.visibility = if (xlbData.size == 0) View.INVISIBLE else View.VISIBLE
            }
        }
    }
    private fun reqIndexBanner () {
        async() {
            val response = ServiceMgr.luService.indexBanner().safeExecute();
            activity?.runOnUiThread {

                if (response.isSuccessful && response.body()?.status == 1) {
                    response.body()?.let {
                        it.data?.imglist?.let {
                            // This is reached only when imglist is non-null, so a reply without a
                            // list leaves the previous banner and links in place.
                            bannerData.clear();
                            // bannerData keeps the click URLs in the same order as the imgurl
                            // list given to update(), so a clicked position indexes the matching
                            // item.
                            bannerData.addAll(it.map{ it.url });
                            root.findViewById<Banner>(R.id.banner)?.setOnBannerListener(OnBannerListener { position ->
                                activity?.let {
                                    // An item with an empty URL is only displayed. Otherwise its
                                    // URL is passed to WebActivity as EXTRA_TEXT.
                                    if (bannerData[position].length > 0) {
                                        val intent = Intent(it, WebActivity::class.java)
                                        intent.putExtra(Intent.EXTRA_TEXT,bannerData[position])
                                        it.startActivity(intent);
                                    }
                                }

                            })
                            root.findViewById<Banner>(R.id.banner)?.update( it.map{it.imgurl});
                        }
                    };
                }
            }
        }
    }

    override fun onActivityCreated( savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getActivity()?.title ="首页"

        // With a logged-in context the button routes by dq_status. Status 1 opens
        // AssessmentPhoneActivity, with categoryList as "data" when present. Status 99 opens
        // ReclycleActivity. Any other value opens EmptyFKActivity with menus under "keys", which
        // may be null.
        view!!.findViewById<Button>(R.id.button9).setOnClickListener( object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Without a context, or when the user is not logged in, the click opens
                // LoginActivity with request code 90.
                if (context != null && context!!.isLoggedIn) {
                    if (dq_status == 1) {
                        Log.d(tag_step, "${tag}:jump AssessmentPhoneActivity")
                        startActivity(Intent(activity, AssessmentPhoneActivity::class.java).apply { categoryList?.let { putExtra("data",it);  } });
                    } else if (dq_status == 99) {
                        startActivity(Intent(activity, ReclycleActivity::class.java));

                    } else {
                        startActivity(Intent(context, EmptyFKActivity::class.java).apply { putExtra("keys", menus);  });
                    }
                } else {
                    Log.d(tag_step, "${tag}:jump LoginActivity")
                    // Coming back from LoginActivity resumes this fragment, and that reloads the
                    // assessment data through onResume.
                    startActivityForResult(Intent(context, LoginActivity::class.java), 90);
                }
            }
        });
    }

    override fun onResume() {
        super.onResume()
        // root is assigned in onCreateView, which runs before onResume.
        root.findViewById<Banner>(R.id.banner).startAutoPlay();
        reqData();
    }

    override fun onPause() {
        super.onPause()
        root.findViewById<Banner>(R.id.banner).stopAutoPlay();
    }
    var  categoryList:ArrayList<AssessmentOptions>? = null
    @SuppressLint("SetTextI18n")
    private fun reqData () {
        // The dialog is indeterminate and cannot be cancelled by the user, and a new one is shown
        // on each resume. It is dismissed from the background coroutine once the call returns,
        // before the UI update.
        val progressDialog = ProgressDialog.show(activity, null, "请稍候.....", true, false)
        async() {
            val response = ServiceMgr.luService.assessment(Build.MODEL).safeExecute()
            progressDialog.safeDismiss()
            activity?.runOnUiThread {
                if (response.isSuccessful && response.body()?.status == 1) {
                    response.body()?.let {
                        it.data?.let {
                            // Status and menus are stored before the label changes, so the click
                            // handler's routing matches the text the button shows. 99 shows the
                            // completed label, 1 shows the start label, and anything else shows
                            // the continue label.
                            dq_status = it.dq_status;
                            menus = it.menus;
                            if (it.dq_status == 99) {
                                view?.findViewById<Button>(R.id.button9)?.let { button ->
                                    button.text = "评估完成";
                                    button.isEnabled = true
                                }
                            } else if (it.dq_status == 1) {
                                view?.findViewById<Button>(R.id.button9)?.let { button ->
                                    button.text = "马上评估 立即拿钱";
                                    button.isEnabled = true
                                }
                            } else {
                                view?.findViewById<Button>(R.id.button9)?.let { button ->
                                    button.text = "继续申请"
                                    button.isEnabled = true
                                }
                            }
                            // This replaces any earlier list, so a reply with no category clears
                            // it, and AssessmentPhoneActivity is then opened without "data".
                            categoryList = it.category;
                            // The price is shown as received, prefixed with the yen sign.
                            view?.findViewById<TextView>(R.id.textView36)?.setText("￥" + it.price);
                        };
                    };
                }
            }

        }

    }
    companion object {
        /**
         * Used with tag_step to prefix the navigation log lines.
         */
        const val tag = "FirstTabFragment"
    }

}
