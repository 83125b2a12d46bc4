/*
 * Shows a member-centre tab as a ListView with a profile header and a fixed set of menu rows, and
 * starts a background refresh of the cached user info. onCreateView fills the header from
 * LuApp.appContext.uif as it is at that moment and hooks each row to a screen, a web page or a
 * dial prompt. It then launches reqSyncUserInfo, which only replaces the cached uif and does not
 * redraw the header. onActivityCreated later sets the activity title.
 */
package com.jalrevia.lu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import com.jalrevia.lu.util.toJson
import com.jalrevia.lu.widget.CircleImageView

import kotlinx.coroutines.experimental.async

class ThirdTabFragment : Fragment() {

    lateinit var adapter: MyAdapter
    lateinit var root : View


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_third_tab, container, false)

        // The fragment layout's root must itself be a ListView, or this cast throws.
        val listView = root as ListView

        val appContext = LuApp.appContext

        val uif = appContext.uif

        val headerView = inflater.inflate(R.layout.item_third_header, container, false)

        // With no cached user info, the avatar keeps its inflated image and both text fields get
        // null text.
        if ( uif != null ) {
            Glide.with(this).load(uif.logo).into(headerView.findViewById<CircleImageView>( R.id.imageView27 ))
        }

        headerView.findViewById<TextView>(R.id.textView62).text = uif?.name
        headerView.findViewById<TextView>(R.id.textView61).text = uif?.mobile

        headerView.findViewById<LinearLayout>(R.id.personal_id).setOnClickListener {
            activity?.run {
                startActivity(Intent(this, BaseInfoActivity::class.java))
            }
        }

        headerView.findViewById<LinearLayout>(R.id.my_huishou).setOnClickListener {
            activity?.run {
                startActivity(Intent(this, ReclycleActivity::class.java))
            }
        }

        adapter = MyAdapter(root.context)
        listView.adapter = adapter
        // The header takes list position 0, so every adapter row reaches the click listener one
        // position higher.
        listView.addHeaderView(headerView)
        listView.setOnItemClickListener { parent, view, position, id ->

            // the header view takes the first position
            val index = position - 1

            // Example: tapping the third adapter row gives position 3 and index 2, which opens the
            // dial prompt. A header tap gives index -1, and indexes above 4 match no branch, so
            // both do nothing.
            when( index ) {
                0 -> {
                    startActivity(Intent(activity, MoneyActivity::class.java))
                }
                1 -> {
                    //邀请好友
                    val webActivityIntent = Intent(context, WebActivity::class.java)
                    webActivityIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "http://www.shop.example/api/h5/show_inviting_friends.php")
                    startActivity(webActivityIntent)
                }
                // activity!! throws if the fragment is detached. The positive button only opens
                // the dialer with the number filled in and does not place the call.
                2 -> {
                    //联系客服
                    AlertDialog.Builder(activity!!)
                            .setTitle("温馨")
                            .setMessage("您将拨打4000000000")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("呼叫") { di, i ->
                                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000")))
                            }
                            .show()
                }
                3 -> {
                    val webActivityIntent = Intent(context, WebActivity::class.java)
                    webActivityIntent.putExtra(Intent.EXTRA_TEXT, "http://www.shop.example/api/h5/show_wechat.php")
                    startActivity(webActivityIntent)

                }
                4 -> {
                    startActivity(Intent(activity, MoreActivity::class.java))
                }
            }
        }

        // Runs every time the view is created, so returning to a rebuilt tab fetches again.
        reqSyncUserInfo()

        return root
    }

    /**
     * Calls the blocking execute inside async so it runs off the calling thread. A missing sid or
     * uid is sent as an empty string.
     */
    fun reqSyncUserInfo() {
        async {

            val luService = ServiceMgr.luService
            val response = luService.getUserInfo(
                    LuApp.appContext.sid ?: "",
                    LuApp.appContext.uid ?: "").execute()

            println(response.isSuccessful)
            println(response.code())
            println(response.message())
            println(response.raw().toString())
            val userInfoRel = response.body()
            println(userInfoRel?.toJson())

            // The cache is replaced only if HTTP succeeded, a body exists, its status is 1 and
            // userInfo is non-null. Otherwise the old uif stays.
            response.takeIf { it.isSuccessful }
                    ?.run { body() }
                    ?.takeIf { it.status == 1 }
                    ?.run { userInfo }
                    ?.run {
                        LuApp.appContext.uif = this
                    }
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The title is set here rather than in onCreateView because the hosting activity is
        // attached by this point.
        activity?.setTitle("会员中心")

    }

}
