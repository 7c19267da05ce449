/*
 * One intro page whose image, title and description arrive as resource IDs. newInstance stores
 * them in the arguments bundle under the private keys. onViewCreated reads them back to fill the
 * inflated layout.
 */
package co.telnebex.crm.modules.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import co.telnebex.crm.R

class OnBoardingItemFragment: Fragment() {
  companion object{
    private const val IMG_RES_ID_KEY = "img_key"
    private const val DESC_KEY = "desc_key"
    private const val TITLE_KEY = "title_key"
    @JvmStatic
    fun newInstance(imgResId:Int, title:Int, description:Int): OnBoardingItemFragment {
      val fragment = OnBoardingItemFragment()

      val args = Bundle()
      // Kept in arguments rather than fields, which the framework restores when the fragment is
      // recreated.
      args.putInt(IMG_RES_ID_KEY, imgResId)
      args.putInt(TITLE_KEY, title)
      args.putInt(DESC_KEY, description)

      fragment.arguments = args
      return fragment
    }
  }
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_on_boarding, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Without arguments the views keep the layout's defaults. The title and description IDs are
    // resolved through getString.
    arguments?.let {
      requireView().findViewById<ImageView>(R.id.image).setImageResource(it.getInt(IMG_RES_ID_KEY))
      requireView().findViewById<TextView>(R.id.title).text= getString(it.getInt(TITLE_KEY))
      requireView().findViewById<TextView>(R.id.desc).text= getString(it.getInt(DESC_KEY))
    }
  }
}
