package com.dorvarex.girgir.revenue.gift.giftbar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.widget.image.CircleImageView
import com.dorvarex.girgir.revenue.R
import com.girgir.proto.nano.GirgirUser

/**
 * The receivers the gift panel offers (the users on mic, or the one receiver): the chosen one, or
 * all when sending to all mics, is marked. When the receiver is the anchor ([isMySelf]) the first
 * user carries the position tag [uidStr].
 */
class MicUsersAdapter(
    private val context: Context?,
    private val isMySelf: Boolean,
    private val showMute: Boolean,
    private val uidStr: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var users: List<GirgirUser.UserInfo> = emptyList()
    private var chosen = 0
    private var sendAll = false
    private var onUserClick: ((Int, GirgirUser.UserInfo) -> Unit)? = null

    /** [users] to pick from, [chosenUid]'s marked (the first when none of them). */
    fun setUsers(users: List<GirgirUser.UserInfo>?, chosenUid: Long = 0L) {
        this.users = users.orEmpty()
        chosen = this.users.indexOfFirst { it.uid == chosenUid }.coerceAtLeast(0)
        notifyDataSetChanged()
    }

    fun setSendAll(sendAll: Boolean) {
        this.sendAll = sendAll
    }

    fun setOnUserClick(click: (Int, GirgirUser.UserInfo) -> Unit) {
        onUserClick = click
    }

    override fun getItemCount() = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object :
        RecyclerView.ViewHolder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_mic_user, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val user = users[position]
        val item = holder.itemView
        GlideUtilsKt.loadImage(item.findViewById<CircleImageView>(R.id.av_avatar), user.avatarUrl)
        item.findViewById<TextView>(R.id.tv_name).text =
            if (isMySelf && position == 0 && uidStr.isNotEmpty()) "$uidStr ${user.nickName}" else user.nickName
        item.findViewById<TextView>(R.id.tv_name).visibility = if (showMute) View.VISIBLE else View.GONE
        item.isSelected = sendAll || position == chosen
        item.alpha = if (item.isSelected) 1f else 0.5f
        item.setOnClickListener {
            chosen = holder.bindingAdapterPosition
            notifyDataSetChanged()
            onUserClick?.invoke(chosen, user)
        }
    }
}
