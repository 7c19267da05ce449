/*
 * Pager adapter that builds one intro fragment per OnBoarding item, in list order, when it is
 * constructed and hands them out by position.
 */
package co.telnebex.crm.modules.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import co.telnebex.crm.data.model.OnBoarding

class OnBoardingAdapter(fm:FragmentManager, private val intros:ArrayList<OnBoarding>):FragmentPagerAdapter(fm){
  private val fragments:MutableList<Fragment> =ArrayList()
  init {
    with(intros){
      for(i in 0 until size){
        val item=get(i)
        fragments.add(OnBoardingItemFragment.newInstance(item.imgRes,item.title,item.desc))
      }
    }
  }

  override fun getItem(position: Int): Fragment {
    return fragments[position]
  }

  override fun getCount(): Int {
    // Matches fragments.size as long as intros isn't changed after construction.
    return intros.size
  }
}
