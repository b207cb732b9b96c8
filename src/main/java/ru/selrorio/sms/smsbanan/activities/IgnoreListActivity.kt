/*
 * Edits the phone numbers that TokenStorage keeps as the ignore list for incoming SMS. onCreate
 * copies the stored numbers into phonesList, which is handed to the ListItemAdapter. Adding a
 * number changes that list and notifies the adapter. Nothing is stored until save writes the list
 * back, so closing without saving drops any additions.
 */
package ru.selrorio.sms.smsbanan.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ListView

import ru.selrorio.sms.smsbanan.R
import ru.selrorio.sms.smsbanan.adapters.ListItemAdapter
import ru.selrorio.sms.smsbanan.objects.TokenStorage

class IgnoreListActivity : AppCompatActivity() {

    private var listView: ListView? = null
    private var phonesList: MutableList<String> = ArrayList()
    private var phoneInput: EditText? = null
    private var mAdapter: ListItemAdapter? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        phonesList = TokenStorage.getIncomingSmsIgnoreNumbers(this).toMutableList()

        mAdapter = ListItemAdapter(this, phonesList)

        setContentView(R.layout.activity_ignore_list)

        listView = findViewById(R.id.lvMain)
        listView!!.adapter = mAdapter
        phoneInput = findViewById(R.id.phoneInput)
    }

    fun onClickCloseIgnoreList(view: View) {
        finish()
    }

    fun onClickAddNumber(view: View) {
        // The list keeps duplicates; they only collapse when the list is saved.
        phonesList.add(phoneInput!!.text.toString().trim())
        mAdapter!!.notifyDataSetChanged()
        phoneInput!!.setText("")
    }

    fun onClickSaveIgnoreList(view: View) {
        // toSet() drops duplicates: adding "123" twice shows two rows but stores one number.
        TokenStorage.setIncomingSmsIgnoreNumbers(this, phonesList.toSet())
    }
}
