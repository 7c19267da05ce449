/*
 * Shows the intro pages in a ViewPager and ends by sending the user to this app's system settings
 * page. lastPosition follows the selected page and drives the next button. checkShowOpenSettings
 * swaps the next button for the settings button on the last page. Opening settings first stores
 * that onboarding was shown, so the onResume check moves on to MainActivity when the user comes
 * back, or at once on any later resume once the flag is set.
 */
package co.telnebex.crm.modules.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import co.telnebex.crm.R
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.OnBoarding
import co.telnebex.crm.modules.main.MainActivity

class OnBoardingActivity : AppCompatActivity(){
  companion object{
    fun start(context: Context){
      context.startActivity(Intent(context,OnBoardingActivity::class.java))
    }
  }
  var lastPosition=0
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_on_boarding)
    initViewPager()
  }

  private fun initViewPager(){
    val intros=OnBoarding.getOnBoardingList()
    findViewById<ViewPager>(R.id.view_pager).adapter=OnBoardingAdapter(supportFragmentManager,intros)
    findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object:ViewPager.SimpleOnPageChangeListener(){
      override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        lastPosition=position
        checkShowOpenSettings()
      }
    })
    findViewById<TextView>(R.id.next).setOnClickListener {
      // Moves one page past the last selected one, and onPageSelected then updates lastPosition.
      findViewById<ViewPager>(R.id.view_pager).setCurrentItem(lastPosition+1)
      checkShowOpenSettings()
    }

    findViewById<Button>(R.id.settings).setOnClickListener {
      goToSettings()
    }
  }

  // On the last page the settings button replaces the next button
  private fun checkShowOpenSettings(){
    val viewPager=findViewById<ViewPager>(R.id.view_pager)
    // With three pages, index 2 equals the count minus 1, so the settings button shows and next
    // hides. INVISIBLE keeps both buttons' space in the layout.
    findViewById<Button>(R.id.settings).visibility= if(viewPager.currentItem==viewPager.adapter?.count!!-1){
      findViewById<TextView>(R.id.next).visibility=View.INVISIBLE
      View.VISIBLE
    }else {
      findViewById<TextView>(R.id.next).visibility=View.VISIBLE
      View.INVISIBLE
    }
  }

  private fun goToSettings(){
    LocalData.isHasShowOnBoarding(true)
    val intent=Intent()
    intent.action=Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The package URI points the settings screen at this app's own details.
    val uri=Uri.fromParts("package",packageName,null)
    intent.data=uri
    startActivity(intent)
  }

  override fun onResume() {
    super.onResume()
    if(LocalData.isHasShowOnBoarding()){
      MainActivity.start(this)
    }
  }
}
