/*
 * Shows the attachments already saved on a log as read-only thumbnails. Each row inflates
 * item_attachment, hides its remove icon and loads the attachment's imageUrl with Glide, showing a
 * grey placeholder until the image arrives. No callback is wired to the host, so the context only
 * needs to supply the inflater and the Glide request.
 */
package co.telnebex.crm.modules.myleads.details.actionlogs.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Attachment

import com.bumptech.glide.Glide

class LogAttachmentAdapter(val context: Context, val attachmentList: ArrayList<Attachment>) :
    BaseAdapter() {
    private lateinit var inflater: LayoutInflater
    private lateinit var ivGallery: ImageView
    private lateinit var ivRemove: ImageView
    private var pos: Int = 0

    override fun getCount(): Int {
        return attachmentList.size
    }

    override fun getItem(position: Int): Any {
        return attachmentList[position]
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val attachment = attachmentList[position]

        var convertView: View? = view
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        convertView = inflater.inflate(R.layout.item_attachment, parent, false)

        ivGallery = convertView!!.findViewById(R.id.image)

        ivRemove = convertView.findViewById<ImageView>(R.id.remove)
        // The remove icon from the shared layout is hidden because these attachments cannot be
        // removed from this list.
        ivRemove.visibility = View.GONE

        // Unlike the picker adapter, this load is not wrapped in a try, and the placeholder stays
        // visible while imageUrl loads.
        Glide.with(context)
            .load(attachment.imageUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_99_logo_grey)
            .into(ivGallery)

        return convertView
    }
}
