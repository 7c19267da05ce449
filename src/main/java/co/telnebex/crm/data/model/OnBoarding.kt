/*
 * Lists intro pages as resource ids; getOnBoardingList builds a new five-entry list in fixed order
 * on every call.
 */
package co.telnebex.crm.data.model

import co.telnebex.crm.R

/**
 * Each field is an Android resource id: imgRes a drawable or mipmap, title and desc string
 * resources.
 */
class OnBoarding(val imgRes: Int, val title: Int, val desc: Int) {

    companion object{

        fun getOnBoardingList(): ArrayList<OnBoarding>{

            val onBoardingsDataSet = ArrayList<OnBoarding>()

            // The first page shows the logo drawable; the later four use mipmap images.
            onBoardingsDataSet.add(
                    OnBoarding(R.drawable.ic_99_logo, R.string.welcome_to_crm, R.string.intro_1_desc)
            )

            onBoardingsDataSet.add(
                    OnBoarding(R.mipmap.group_2, R.string.intro_2_title, R.string.intro_2_desc)
            )

            onBoardingsDataSet.add(
                    OnBoarding(R.mipmap.group_3, R.string.intro_3_title, R.string.intro_3_desc)
            )

            onBoardingsDataSet.add(
                    OnBoarding(R.mipmap.group_4, R.string.intro_4_title, R.string.intro_4_desc)
            )

            onBoardingsDataSet.add(
                    OnBoarding(R.mipmap.group_5, R.string.intro_5_title, R.string.intro_5_desc)
            )

            return onBoardingsDataSet
        }
    }
}
