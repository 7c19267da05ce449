/*
 * Displays the picked image URIs as thumbnail rows, center-cropped into each row's image view by
 * Glide. The list is owned by the host activity, and the adapter never changes it. A tap on a
 * row's remove icon only passes that row's position back to the host, which must do the removal.
 * uploadType is only passed on when the host is CloseLeadActivity.
 */
package co.telnebex.crm.modules.myleads.details.actionlogs.create

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import co.telnebex.crm.R
import co.telnebex.crm.modules.myleads.details.close.CloseLeadActivity

import com.bumptech.glide.Glide

class AttachmentAdapter(val context: Context,
                        val mArrayUri: ArrayList<Uri>,
                        val uploadType: Int = -1 ) : BaseAdapter() {

    private lateinit var inflater: LayoutInflater
    private lateinit var ivGallery: ImageView
    private lateinit var ivRemove: ImageView
    private var pos: Int = 0

    override fun getCount(): Int {
        return mArrayUri.size
    }

    override fun getItem(position: Int): Any {
        return mArrayUri[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Each call inflates a new item_attachment row and binds it to the URI at position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        pos = position
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        convertView = inflater.inflate(R.layout.item_attachment, parent, false)

        ivGallery = convertView!!.findViewById(R.id.image)

        ivRemove = convertView.findViewById<ImageView>(R.id.remove)
        // The listener captures this call's position parameter, not the shared pos field, so each
        // row removes its own index.
        ivRemove.setOnClickListener {
            removeImage(position)
        }

        // A load error raised here is printed and the row is still returned without an image.
        try {
            Glide.with(context)
                .load(mArrayUri[position])
                .centerCrop()
                .into(ivGallery)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return convertView
    }

    // The adapter is hosted either by CreateLogActivity or by CloseLeadActivity
    private fun removeImage(position: Int) {
        when (context) {
            is CreateLogActivity -> {
                context.removeItem(position)
            }
            else -> {
                // Any host that is not CreateLogActivity is cast to CloseLeadActivity, and that
                // cast throws ClassCastException for any other context.
                val activity = context as CloseLeadActivity
                activity.removeImage(position,uploadType)
            }
        }
    }
}
