/*
 * Collects what is needed to close a lead (a date, an amount, a project and four groups of picked
 * images) and hands it to CloseLeadController. Image picks come back through onActivityResult,
 * which appends each URI to the list chosen by the request code and rebuilds that list's grid;
 * removeImage shrinks the same lists. On save the old field errors are cleared and the form is
 * checked; only then are the lists encoded and packed, with the lead, into a fresh CloseLeadReq,
 * so the request reflects the lists as they are at that moment. showLoading, initSpinnerProjects
 * and handleFinishCloseLead are public, unlike the helpers.
 */
package co.telnebex.crm.modules.myleads.details.close

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import co.telnebex.crm.R
import co.telnebex.crm.common.customviews.NumberTextWatcher
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.LeadStatus
import co.telnebex.crm.data.model.Project
import co.telnebex.crm.data.model.request.CloseLeadReq
import co.telnebex.crm.helpers.ImageHelper
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.create.AttachmentAdapter

import kotlinx.android.synthetic.main.activity_close_lead.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class CloseLeadActivity : BaseActivity() {
    /**
     * The four request codes, 0 to 3, double as upload types: openGallery, initArrayUri,
     * getBase64List, removeImage and each AttachmentAdapter all use them to pick one of the four
     * URI lists.
     */
    var REQ_UPLOAD_RECEIPT = 0
        private set

    val REQ_UPLOAD_AGREEMENT = 1

    val REQ_UPLOAD_PHOTO = 2

    val REQ_UPLOAD_PAYER_NUM = 3

    /**
     * Each list holds the URIs picked for one upload type, in pick order. The grid adapters are
     * given these same list objects, so adding or removing here changes what a grid shows once it
     * is notified.
     */
    var mArrayUriReceipts: ArrayList<Uri> = arrayListOf()

    var mArrayUriAgreements: ArrayList<Uri> = arrayListOf()

    var mArrayUriPhotos: ArrayList<Uri> = arrayListOf()

    var mArrayUriPayerNum: ArrayList<Uri> = arrayListOf()

    private lateinit var photoAdapter: AttachmentAdapter

    private lateinit var receiptAdapter: AttachmentAdapter

    private lateinit var payerNumAdapter: AttachmentAdapter

    private lateinit var agreementAdapter: AttachmentAdapter

    private var project: Project? = null

    /**
     * A new instance replaces this one on each save, so values from an earlier attempt do not
     * carry over.
     */
    var closeLeadReq : CloseLeadReq = CloseLeadReq()

    /**
     * Assigned only when the intent carries LEAD; it is read on save and when the project spinner
     * is filled.
     */
    lateinit var lead: Lead

    var leadStatus: LeadStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_close_lead)
        initActionBar(toolbar, getString(R.string.close_lead))

        if (intent.getSerializableExtra(KeyConstants.LEAD) != null) lead =
            intent.getSerializableExtra(KeyConstants.LEAD) as Lead

        if (intent.getSerializableExtra(KeyConstants.LEAD_STATUS) != null) leadStatus =
            intent.getSerializableExtra(KeyConstants.LEAD_STATUS) as LeadStatus

        date.setOnClickListener { showDatePickerDialog() }

        upload_receipt.setOnClickListener { openGallery(REQ_UPLOAD_RECEIPT) }
        upload_agreement.setOnClickListener { openGallery(REQ_UPLOAD_AGREEMENT) }
        upload_photo.setOnClickListener { openGallery(REQ_UPLOAD_PHOTO) }
        upload_tax_card.setOnClickListener { openGallery(REQ_UPLOAD_PAYER_NUM) }

        // Errors from an earlier attempt are cleared first, so only fields that still fail show
        // one. The loading view is shown and btn_save made unclickable before the request is built
        // and encoded here on the main thread.
        btn_save.setOnClickListener {
            clearForm()
            if (isValidForm()) {
                showLoading(true)
                initCloseLeadReq()
                // leadStatus is set in onCreate only when the intent carries LEAD_STATUS, and
                // stays null otherwise.
                CloseLeadController(this).closeLead(closeLeadReq, leadStatus, lead)
            }
        }

        amount.addTextChangedListener(NumberTextWatcher(amount, "#,###"))

        // The spinner stays empty and project stays null until initSpinnerProjects receives a
        // non-empty list.
        getProjects()

    }

    private fun getProjects() {
        CloseLeadController(this).getProjects()
    }

    /**
     * Every attachment list is turned into strings here, in pick order. isValidForm has already
     * required a non-empty date and amount before this runs.
     */
    private fun initCloseLeadReq() {
        closeLeadReq = CloseLeadReq()
        closeLeadReq.agreements = getBase64List(REQ_UPLOAD_AGREEMENT)
        closeLeadReq.idCards = getBase64List(REQ_UPLOAD_PHOTO)
        closeLeadReq.receipts = getBase64List(REQ_UPLOAD_RECEIPT)
        closeLeadReq.taxCards = getBase64List(REQ_UPLOAD_PAYER_NUM)
        closeLeadReq.leadId = lead.id

        // The date text is sent exactly as shown, which is the yyyy-MM-dd form the picker writes.
        closeLeadReq.date = date.text.toString()
        // Strips grouping commas and dots before parsing, so "1,250,000" becomes 1250000. It is
        // read as a Long, since amounts pass the Int range.
        closeLeadReq.amount = amount.text.toString().replace(",".toRegex(), "").replace("\\.".toRegex(), "")
            .toLong()
        // project is set only by initSpinnerProjects, so it stays null until the project list has
        // loaded with at least one entry, and the server then refuses the close.
        closeLeadReq.projectId = project?.id
    }

    private fun getBase64List(type: Int): ArrayList<String> {
        var mArrayUri = ArrayList<Uri>()
        // A type outside 0 to 3 matches no branch and yields an empty list.
        if (type == REQ_UPLOAD_RECEIPT) mArrayUri = mArrayUriReceipts
        else if (type == REQ_UPLOAD_AGREEMENT) mArrayUri = mArrayUriAgreements
        else if (type == REQ_UPLOAD_PHOTO) mArrayUri = mArrayUriPhotos
        else if (type == REQ_UPLOAD_PAYER_NUM) mArrayUri = mArrayUriPayerNum

        val base64List: ArrayList<String> = ArrayList()

        if (mArrayUri.isEmpty()) return base64List

        for (uri in mArrayUri) {
            // Each URI is opened, decoded to a bitmap and closed by use before the bitmap goes to
            // ImageHelper.encodeImage. One string is added per URI, so three receipts give three
            // strings.
            val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            base64List.add(ImageHelper.encodeImage(bitmap))
        }

        return base64List
    }

    private fun clearForm() {
        date.error = null
        amount.error = null
        receipt.error = null
        agreement.error = null
        id_card.error = null
        payer_num.error = null
    }

    /**
     * Date, amount, receipt and ID card photo are required. Each missing one gets an error and
     * requests focus in turn, so when several are missing the last one checked, the ID card, keeps
     * the focus.
     */
    private fun isValidForm(): Boolean {
        var isValid = true

        val hasDate = !TextUtils.isEmpty(date.text)
        val hasAmount = !TextUtils.isEmpty(amount.text)
        val hasReceipt = !mArrayUriReceipts.isEmpty()
        val hasAgreement = !mArrayUriAgreements.isEmpty()
        val hasPhoto = !mArrayUriPhotos.isEmpty()
        val hasPayerNum = !mArrayUriPayerNum.isEmpty()

        if (!hasDate) {
            date.error = getString(R.string.error_empty_field)
            date.requestFocus()
        }

        if (!hasAmount) {
            amount.error = getString(R.string.error_empty_field)
            amount.requestFocus()
        }

        if (!hasReceipt) {
            receipt.error = getString(R.string.error_empty_field)
            receipt.requestFocus()
        }

        if (!hasPhoto) {
            id_card.error = getString(R.string.error_empty_field)
            id_card.requestFocus()
        }

        // Agreements and tax cards are optional
        if (!(hasDate && hasAmount && hasPhoto && hasReceipt)) {
            isValid = false
        }


        return isValid
    }

    /**
     * Asks for images through ACTION_GET_CONTENT with multiple selection allowed; the request code
     * routes the result in onActivityResult.
     */
    private fun openGallery(requestCode: Int) {
        val intent = Intent()
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode)
    }

    private fun showDatePickerDialog() {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog
        val datePickerDialog = DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                c.set(year, month, day)
                // A fixed Locale.US keeps the output in the same form whatever the device locale
                // is.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                date.setText(sdf.format(c.time))
            }, year, month, day)
        // Setting the minimum to one second before now keeps today selectable while earlier days
        // are blocked.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000

        datePickerDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // When an Image is picked
            if (resultCode == RESULT_OK && null != data) {
                if (null != data) { // checking empty selection
                    val mImageArray =
                        arrayOf<String?>(MediaStore.Images.Media.DATA)
                    if (null != data.data) {
                        val mImageUri = data.data
                        // Get the cursor
                        val cursor = contentResolver.query(
                            mImageUri!!, mImageArray, null, null, null
                        )
                        // Move to first row
                        cursor?.moveToFirst()
                        val columnIndex = cursor?.getColumnIndex(mImageArray[0])
                        cursor?.close()
                        initArrayUri(requestCode, mImageUri)
                    } else {
                        if (data.clipData != null) {
                            val mClipData = data.clipData
                            val count = mClipData!!.itemCount
                            var currentItem = 0
                            while (currentItem < count) {
                                initArrayUri(requestCode, mClipData.getItemAt(currentItem).uri)

                                currentItem++
                            }
                        } else {
                            // With neither a single URI nor clip data, it returns without
                            // refreshing any grid or calling super.
                            return
                        }
                    }


                    // After every pick the grid for the request code is rebuilt with a new adapter
                    // over the whole list.
                    if (requestCode == REQ_UPLOAD_RECEIPT) initGridViewReceipt(mArrayUriReceipts)
                    else if (requestCode == REQ_UPLOAD_AGREEMENT) initGridViewAgreement(
                        mArrayUriAgreements
                    )
                    else if (requestCode == REQ_UPLOAD_PHOTO) initGridViewPhoto(mArrayUriPhotos)
                    else if (requestCode == REQ_UPLOAD_PAYER_NUM) initGridViewPayerNum(
                        mArrayUriPayerNum
                    )
                }
            } else {
                // show this if no image is selected
                Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show()
                // A cancelled or empty pick shows a toast and returns before
                // super.onActivityResult is reached.
                return
            }
        } catch (e: Exception) {
            // Any exception while handling the result is reported by a toast; URIs appended before
            // it stay in their list.
            Toast.makeText(this, "Error loading images", Toast.LENGTH_LONG).show()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


    private fun initArrayUri(requestCode: Int, mImageUri: Uri) {
        if (requestCode == REQ_UPLOAD_RECEIPT) {
            mArrayUriReceipts.add(mImageUri)
        } else if (requestCode == REQ_UPLOAD_AGREEMENT) {
            mArrayUriAgreements.add(mImageUri)
        } else if (requestCode == REQ_UPLOAD_PHOTO) {
            mArrayUriPhotos.add(mImageUri)
        } else if (requestCode == REQ_UPLOAD_PAYER_NUM) {
            mArrayUriPayerNum.add(mImageUri)
        }
    }

    private fun initGridViewPayerNum(mArrayUriPayerNum: ArrayList<Uri>) {
        payerNumAdapter = AttachmentAdapter(this, mArrayUriPayerNum, REQ_UPLOAD_PAYER_NUM)
        gridview_tax_card.adapter = payerNumAdapter
        // Vertical spacing and top margin are both set to the horizontal spacing, so the row gaps
        // and the gap above the grid match the column gap.
        gridview_tax_card.verticalSpacing = gridview_tax_card.horizontalSpacing
        gridview_tax_card.isExpanded = true
        (gridview_tax_card.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            0, gridview_tax_card.horizontalSpacing, 0, 0
        )
    }

    private fun initGridViewPhoto(mArrayUriPhotos: ArrayList<Uri>) {
        photoAdapter = AttachmentAdapter(this, mArrayUriPhotos, REQ_UPLOAD_PHOTO)
        gridview_photos.adapter = photoAdapter
        gridview_photos.verticalSpacing = gridview_photos.horizontalSpacing
        gridview_photos.isExpanded = true
        (gridview_photos.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            0, gridview_photos.horizontalSpacing, 0, 0
        )
    }

    private fun initGridViewAgreement(mArrayUriAgreement: ArrayList<Uri>) {
        agreementAdapter =
            AttachmentAdapter(this@CloseLeadActivity, mArrayUriAgreement, REQ_UPLOAD_AGREEMENT)
        gridview_agreement.adapter = agreementAdapter
        gridview_agreement.verticalSpacing = gridview_agreement.horizontalSpacing
        gridview_agreement.isExpanded = true
        (gridview_agreement.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            0, gridview_agreement.horizontalSpacing, 0, 0
        )
    }

    private fun initGridViewReceipt(mArrayUriReceipt: ArrayList<Uri>) {
        receiptAdapter =
            AttachmentAdapter(this@CloseLeadActivity, mArrayUriReceipt, REQ_UPLOAD_RECEIPT)
        gridview_receipts.adapter = receiptAdapter
        gridview_receipts.verticalSpacing = gridview_receipts.horizontalSpacing
        gridview_receipts.isExpanded = true
        (gridview_receipts.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            0, gridview_receipts.horizontalSpacing, 0, 0
        )
    }

    /**
     * Removes one entry by position from the list named by uploadType and notifies that list's
     * adapter. The adapter is lateinit and exists only after a pick of that type has built its
     * grid.
     */
    fun removeImage(position: Int, uploadType: Int) {
        if (uploadType == REQ_UPLOAD_RECEIPT) {
            mArrayUriReceipts.removeAt(position)
            receiptAdapter.notifyDataSetChanged()
        } else if (uploadType == REQ_UPLOAD_AGREEMENT) {
            mArrayUriAgreements.removeAt(position)
            agreementAdapter.notifyDataSetChanged()
        } else if (uploadType == REQ_UPLOAD_PHOTO) {
            mArrayUriPhotos.removeAt(position)
            photoAdapter.notifyDataSetChanged()
        } else if (uploadType == REQ_UPLOAD_PAYER_NUM) {
            mArrayUriPayerNum.removeAt(position)
            payerNumAdapter.notifyDataSetChanged()
        }
    }

    fun showLoading(isShow: Boolean) {
        if (isShow) {
            loadingView.start()
            layout_loading.visibility = View.VISIBLE
        } else {
            loadingView.stop()
            layout_loading.visibility = View.GONE
        }
        // btn_save stays unclickable while loading, so a second tap cannot send the request again.
        btn_save.isClickable = !isShow
    }

    /**
     * A null or empty list returns early, leaving the spinner without items and project null.
     */
    fun initSpinnerProjects(data: ArrayList<Project>?) {
        val itemLabels: ArrayList<String> = arrayListOf()
        if (data == null) return

        if (data.isEmpty()) return

        for (item in data) itemLabels.add(item.name.toString())

        // The first project is the default until the user or the preselection below changes it.
        project = data[0]

        val dataAdapter = ArrayAdapter(
            this@CloseLeadActivity,
            android.R.layout.simple_spinner_item,
            itemLabels)
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // attaching data adapter to spinner
        spinner_projects.adapter = dataAdapter

        spinner_projects?.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>, view: View?, position: Int, id: Long
            ) {
                // position indexes data directly, because the labels were built from data in the
                // same order.
                project = data[position]
            }

        }
        // Preselects the lead's own project when it is found; if the position changes,
        // onItemSelected then updates project.
        if (getIndexSelectionProject(data) != -1)
        spinner_projects.setSelection(getIndexSelectionProject(data))
    }

    /**
     * Compares each project's id as text with lead.projectId and returns the first matching index,
     * or -1 when the lead has no projectId or nothing matches. For example, ids 4, 7 and 9 with
     * projectId "7" give 1.
     */
    private fun getIndexSelectionProject(data: ArrayList<Project>): Int {
        if (lead == null) return -1
        if (lead.projectId == null) return -1

        data.forEachIndexed { index, _ ->
            if (data[index].id.toString() == lead.projectId) {
                return index
            }
        }
        return -1
    }

    /**
     * Reports RESULT_OK to the caller and closes the screen.
     */
    fun handleFinishCloseLead() {
        setResult(RESULT_OK)
        finish()
    }

    companion object {

        /**
         * Only the lead is put on the intent, so leadStatus stays null unless LEAD_STATUS is
         * added as well.
         */
        fun start(context: Context, lead: Lead?) {
            Intent(context, CloseLeadActivity::class.java).apply {
                putExtra(KeyConstants.LEAD, lead)
            }.let {
                context.startActivity(it)
            }
        }
    }
}
