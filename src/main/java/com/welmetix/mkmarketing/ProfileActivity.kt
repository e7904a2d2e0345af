/*
 * Shows the user's saved address and payment details, lets them edit the details and sends the
 * edits back. onCreate wires the views and starts two independent Retrofit requests: one for the
 * state and district lists that feed the two dropdowns, and one for the stored profile. The stored
 * profile fills the text fields and locks the form. Picks in the dropdowns set the shared fields
 * stateId and cityid. Text watchers clear those ids on any edit, and validate() requires both
 * before sendprofiledata() may run. A successful save locks the form again, and the update button
 * unlocks it.
 */
package com.welmetix.mkmarketing

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.welmetix.mkmarketing.retrofit.AppKeyHolderClass
import com.welmetix.mkmarketing.retrofit.RetrofitClient
import com.welmetix.mkmarketing.session.MySession

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class  ProfileActivity: AppCompatActivity() {
    /**
     * Written only inside the state loop of getstatname(), one item at a time, so after the loop
     * it holds the id of the last state in the response.
     */
    lateinit var state_id:String
    /**
     * Supplies session_userid as unique_token to all three requests, so it has to be assigned
     * before either request starts in onCreate.
     */
    lateinit var session: MySession
    lateinit var userbackbut:ImageView
    lateinit var statename:AutoCompleteTextView
    lateinit var state:String
    lateinit var cityname:AutoCompleteTextView
    /**
     * District id of the current city pick; the empty string means no district is picked, and
     * validate() treats it as missing.
     */
    var cityid:String = ""
    lateinit var Address:EditText
    /**
     * State id of the current dropdown pick; the empty string means no state is picked, and
     * validate() rejects that.
     */
    var stateId:String = ""

    /**
     * These inputs are enabled or disabled as one set together with Address, statename, cityname
     * and savebutton, in three places: the update button, sendprofiledata() and
     * getuserprofiledata(). A new input has to be added to all three lists.
     */
    lateinit var pincodeET:EditText
    lateinit var AnET:EditText
    lateinit var BankNameET:EditText
    lateinit var IfscET:EditText
    lateinit var AccounHolderNameET:EditText
    lateinit var PaytmET:EditText
    lateinit var phonepeET:EditText
    lateinit var GooglepeET:EditText
    lateinit var savebutton:Button
    lateinit var update:Button

    var mytext:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("kfjdkjfkdjfkdjkfjdkjfkdjf","hello alex ")
        setContentView(R.layout.activity_profile)
        // Must come before getstatname() and getuserprofiledata(), because both read
        // session.session_userid when building their requests, and reading it from an
        // uninitialised lateinit property throws.
        session=MySession(this)
        cityname=findViewById(R.id.cityET)
        statename=findViewById(R.id.statename)
        // Any edit of a state or city empties its id; only a pick from the dropdown sets it again.
        fun emptiesOnEdit(empty: () -> Unit) = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = empty()
        }
        // A dropdown pick replaces the text before the item click listener runs, so the watcher
        // empties the id first and the listener then sets the new one. This order is why a picked
        // id survives its own text change.
        statename.addTextChangedListener(emptiesOnEdit { stateId = "" })
        cityname.addTextChangedListener(emptiesOnEdit { cityid = "" })
        pincodeET=findViewById(R.id.pincodeET)
        Address=findViewById<EditText>(R.id.Address)

        AnET=findViewById(R.id.AnET)
        BankNameET=findViewById(R.id.BankNameET)
        IfscET=findViewById(R.id.IfscET)
        AccounHolderNameET=findViewById(R.id.AccounHolderNameET)
        PaytmET=findViewById(R.id.PaytmET)
        phonepeET=findViewById(R.id.phonepeET)
        GooglepeET=findViewById(R.id.GooglepeET)
        savebutton=findViewById(R.id.savebutton)
        update=findViewById(R.id.update)
        // The request is only queued here, and its callback runs on the main thread after onCreate
        // returns, so views assigned below are ready by the time the response fills the dropdowns.
        getstatname()

        userbackbut=findViewById(R.id.userbackbut)
        userbackbut.setOnClickListener {
            onBackPressed()
        }

        // sendprofiledata() does no checks of its own, so this guard is the only thing that keeps
        // empty fields or unpicked ids out of the request.
        savebutton.setOnClickListener {
            if (validate()){
                sendprofiledata()
            }
        }
        update.setOnClickListener {
            // Clearing state and city empties stateId and cityid, so validate() fails until both
            // are picked again.
            statename.text.clear()
            cityname.text.clear()


            // Re-enables the same twelve views that a loaded or saved profile disables.
            pincodeET.isEnabled=true
            Address.isEnabled=true
            AnET.isEnabled=true
            BankNameET.isEnabled=true
            IfscET.isEnabled=true
            AccounHolderNameET.isEnabled=true
            PaytmET.isEnabled=true
            phonepeET.isEnabled=true
            GooglepeET.isEnabled=true
            statename.isEnabled=true
            cityname.isEnabled=true
            savebutton.isEnabled=true
        }

// The profile response and the state list response can arrive in either order. Neither depends on
// the other, because the profile only sets names and leaves the ids to dropdown picks.
getuserprofiledata()
    }



    /**
     * Checks fields in a fixed order and stops at the first empty one, so only one error shows at
     * a time. Input made only of spaces counts as empty after trim, and so does a state or city
     * that was typed but not picked from its dropdown.
     */
    private fun validate() :Boolean{
        // All fields are read up front, but only the first empty one in the check order below
        // reports an error.
        var pincode=pincodeET.text.trim().toString()
        var address=Address.text.trim().toString()
        var anumber=AnET.text.trim().toString()
        var bankname=BankNameET.text.trim().toString()
        var ifsc=IfscET.text.trim().toString()
        var holdername=AccounHolderNameET.text.trim().toString()
        var paytm=PaytmET.text.trim().toString()
        var phone=phonepeET.text.trim().toString()
        var google=GooglepeET.text.trim().toString()
        var state=statename.text.trim().toString()
        var city=cityname.text.trim().toString()

        if(address.length==0){
            Address.setError("Can't be Empty!")
            return false
        }
        if(state.length==0 || stateId.length==0){
            statename.setError("Can't be Empty!")
            return false
        }
        if(city.length==0 || cityid.length==0){
            cityname.setError("Can't be Empty!")
            return false
        }
        if(pincode.length==0){
            pincodeET.setError("Can't be Empty!")
            return false
        }
        if(anumber.length==0){
            AnET.setError("Can't be Empty!")
            return false
        }
        if(bankname.length==0){
            BankNameET.setError("Can't be Empty!")
            return false
        }
        if(ifsc.length==0){
            IfscET.setError("Can't be Empty!")
            return false
        }
        if(holdername.length==0){
            AccounHolderNameET.setError("Can't be Empty!")
            return false
        }
        if(paytm.length==0){
            PaytmET.setError("Can't be Empty!")
            return false
        }
        if(phone.length==0){
            phonepeET.setError("Can't be Empty!")
            return false
        }
        if(google.length==0){
            GooglepeET.setError("Can't be Empty!")
            return false
        }
        return true
    }
    /**
     * A single request returns every state and every district. Districts are then filtered in
     * memory each time a state is picked, so picking a state does not start another call.
     */
    private fun getstatname() {
        var requestobject = JsonObject()
        // The same three keys open all three requests; only the endpoint and, for saving, the
        // extra fields differ.
        requestobject.addProperty("app_key", AppKeyHolderClass().appKey)
        requestobject.addProperty("env_type", "Prod")
        requestobject.addProperty("unique_token", session.session_userid)
        RetrofitClient.getService().getstateandcity(requestobject).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    // JsonElement.toString keeps the JSON quotes, and the replace strips every
                    // quote character. A missing key or a null body makes this the text "null",
                    // because Kotlin's toString on null gives that.
                    var msg=response.body()?.get("msg").toString().replace("\"","")
                    // Both a JSON string "true" and a JSON boolean true give the text true after
                    // stripping, so either passes. A missing status reads "null" and goes to the
                    // toast branch.
                    if (response.body()?.get("status").toString().replace("\"","").equals("true")){
                        // Gson returns null when the key is absent, so a response without "state"
                        // or "city" simply leaves the dropdowns unset.
                        var stateArray: JsonArray? = response.body()?.getAsJsonArray("state")
                        var city_array: JsonArray? = response.body()?.getAsJsonArray("city")
                        val state_list:ArrayList<String> = ArrayList()
                        val city_list:ArrayList<String> = ArrayList()
                        val state_id_list:ArrayList<String> = ArrayList()
                        val city_id_list:ArrayList<String> = ArrayList()


                        if (stateArray != null) {
                            val size = stateArray?.size()
                            if (size != null) {
                                if (size>0){
                                    for (i in 0 until  size) {
                                        // Each element has to be a JSON object, because the cast
                                        // does not check the type first.
                                        val stateobject=  stateArray.get(i) as JsonObject
                                        state_id = stateobject.get("state_id").toString().replace("\"","")
                                        state_list.add(stateobject.get("state_name").toString().replace("\"",""))
                                        state_id_list.add(state_id)
                                        Log.d("kkdjfkdkfjdkfvdvdsvdsdjkdjfkdjkfjd",state_id)

                                    }
                                }

                                Log.d("kkdjfkdkfjdkfjkdjfkdjkfjd",state_id_list.toString())
                                // Example: state_list is ["A","B"] and state_id_list is ["1","2"].
                                // Typing "B" filters the dropdown to ["B"], position 0 gives "B",
                                // indexOf gives 1, and so the id is "2". With duplicate names,
                                // indexOf always gives the first one's id.
                                val state_names: Array<String> = state_list.toTypedArray()
                                val adapter = ArrayAdapter(
                                    this@ProfileActivity,
                                    R.layout.support_simple_spinner_dropdown_item,
                                    state_names
                                )
                                // Responses that do not mean success are dropped without a
                                // message.
                                statename.setAdapter(adapter)
                                // stateId is assigned only here, so a state must be picked from
                                // the dropdown before validate() lets it be sent. state_id_list
                                // is filled in the same order as state_list, so the picked name's
                                // index there picks the matching id; the position counts in the
                                // dropdown, which typing filters.
                                statename.setOnItemClickListener { adapterView, view, position, l ->

                                    stateId = state_id_list[state_list.indexOf(adapterView.getItemAtPosition(position))]
                                    // At this point stateId is set, the city field is being
                                    // emptied and the district lists are rebuilt below for this
                                    // state.
                                    Log.d("sbcsakjcbskcbsbsdvbsdvbd",stateId)
                                    // A district of the state picked before no longer fits, so it
                                    // is cleared, and with it cityid.
                                    cityname.text.clear()

                                    // Fill the city list with the districts of the chosen state
                                    if (city_array != null) {
                                        // Both lists are emptied on every state pick. The city
                                        // listener reads these same list objects, so refilling
                                        // them changes what a later city pick maps to.
                                        city_list.clear()
                                        city_id_list.clear()
                                        if (city_array.size() > 0) {
                                            for (i in 0 until city_array.size()) {

                                                val cityobject = city_array.get(i) as JsonObject
                                                // Both sides are compared as text after quote
                                                // stripping, so a numeric 5 and a string "5" both
                                                // match the id "5".
                                                if (stateId.equals(cityobject.get("state_id").toString().replace("\"", ""))) {
                                                    Log.d("ajsbaudgafga8gf8a", cityobject.get("district_name").toString().replace("\"", ""))

                                                    val city_name = cityobject.get("district_name").toString().replace("\"", "")

                                                    val district_id = cityobject.get("district_id").toString().replace("\"", "")
                                                    // The name and the id are appended together, which
                                                    // keeps index i in city_list paired with index i in
                                                    // city_id_list.
                                                    city_list.add(city_name)
                                                    city_id_list.add(district_id)
                                                    Log.d("district_id", district_id)

                                                    // This registers the same listener once per matching
                                                    // district; only the last registration stays. It
                                                    // reads the shared city_id_list, which is filled in
                                                    // step with city_list, so the picked name's index
                                                    // there maps to the right district_id.
                                                    cityname.setOnItemClickListener { adapterView, view, position, l ->
                                                        cityid = city_id_list[city_list.indexOf(adapterView.getItemAtPosition(position))]
                                                        Log.d("fgfgfgfgfgjhjhj", cityid)
                                                    }


                                                }
                                            }
                                        }
                                        Log.d("skafoiuwhdwhdfhiuwh9w8y", city_list.toString())
                                        // A new adapter replaces the previous state's districts.
                                        // When no district matches, the adapter is empty, nothing
                                        // can be picked and cityid stays empty, so validate()
                                        // stops at the city field.
                                        val city_names: Array<String> = city_list.toTypedArray()
                                        val city_adapter = ArrayAdapter(
                                            this@ProfileActivity,
                                            R.layout.support_simple_spinner_dropdown_item,
                                            city_names
                                        )
                                        cityname.setAdapter(city_adapter)
                                    }
                                }
                            }
                        }


                    }
                    else{
                        // Shows the server's msg, or the text "null" when the response has none.
                        Toast.makeText(applicationContext,msg,Toast.LENGTH_LONG).show()
                    }

                }
            }

            // Every failure Retrofit reports here gets the same connection message, whatever its
            // cause.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(applicationContext, "Unable to Connect to Internet", Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * The values are read again rather than taken from validate(). Both run in the same click, so
     * they hold the same trimmed text.
     */
    private fun sendprofiledata() {
        var pincode=pincodeET.text?.trim().toString()
        var anumber=AnET?.text?.trim().toString()
        var bankname=BankNameET?.text?.trim().toString()
        var ifsc=IfscET?.text?.trim().toString()
        var holdername=AccounHolderNameET?.text?.trim().toString()
        var paytm=PaytmET?.text?.trim().toString()
        var phone=phonepeET?.text?.trim().toString()
        var google=GooglepeET?.text?.trim().toString()
        var address=Address?.text?.trim().toString()

        var requestobject = JsonObject()
        // The env_type value and the other opening keys match those sent by getstatname() and
        // getuserprofiledata().
        requestobject.addProperty("app_key", AppKeyHolderClass().appKey)
        requestobject.addProperty("env_type", "Prod")
        requestobject.addProperty("unique_token", session.session_userid)
        requestobject.addProperty("address_line_1", address)
        // stateId and cityid are set only by dropdown picks, and validate() lets neither through
        // empty, so reaching this line needs a state and a city chosen in this screen.
        requestobject.addProperty("state_id", stateId)
        requestobject.addProperty("district_id",cityid)
        // These request keys differ from the keys getuserprofiledata() reads back, for example
        // paytm here against paytm_number there, so the two key sets must be changed separately.
        requestobject.addProperty("pin_code",pincode)
        requestobject.addProperty("ac_number",anumber)
        requestobject.addProperty("bank_name",bankname)
        requestobject.addProperty("ifsc_code",ifsc)
        requestobject.addProperty("ac_holder_name",holdername)
        requestobject.addProperty("paytm", paytm)
        requestobject.addProperty("phonepe",phone)
        requestobject.addProperty("googlepay", google)
        RetrofitClient.getService().updateuserprofile(requestobject).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Only a true status locks the form, so a failed save leaves the fields editable
                // and lets the user try again.
                if (response.isSuccessful) {
                    if (response.body()?.get("status").toString().replace("\"","").equals("true")){
                        Toast.makeText(applicationContext,"Your data is successfully registered ",Toast.LENGTH_LONG).show()
                        pincodeET.isEnabled=false
                        Address.isEnabled=false
                        AnET.isEnabled=false
                        BankNameET.isEnabled=false
                        IfscET.isEnabled=false
                        AccounHolderNameET.isEnabled=false
                        PaytmET.isEnabled=false
                        phonepeET.isEnabled=false
                        GooglepeET.isEnabled=false
                        statename.isEnabled=false
                        cityname.isEnabled=false
                        savebutton.isEnabled=false
                    }
                    else{
                        // Any status other than true shows this message, even though the call was
                        // a save and not a lookup.
                        Toast.makeText(applicationContext,"No Record Found!",Toast.LENGTH_LONG).show()
                    }

                }
            }

            // The form stays editable here, so a retry needs only another tap on save.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(applicationContext, "Unable to Connect to Internet", Toast.LENGTH_LONG).show()
            }
        })





    }
    /**
     * The fields are filled only when both payment_details and address hold at least one entry,
     * and only the first entry of each is used.
     */
    private fun getuserprofiledata() {
        var requestobject = JsonObject()
        requestobject.addProperty("app_key", AppKeyHolderClass().appKey)
        requestobject.addProperty("env_type", "Prod")
        requestobject.addProperty("unique_token", session.session_userid)
        RetrofitClient.getService().getuserprofiledata(requestobject).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val payment_Array: JsonArray? = response.body()?.getAsJsonArray("payment_details")
                    if (payment_Array?.size()!! > 0){
                        var address_Array: JsonArray? = response.body()?.getAsJsonArray("address")
                        // An empty address list shows a toast and returns before any field is
                        // filled, even when payment details exist.
                        if (address_Array?.size()!! > 0){

                              // The form is locked before the values are written. setText still
                              // works on disabled views, so this order does not stop the fields
                              // from being filled.
                              pincodeET.isEnabled=false
                            Address.isEnabled=false
                            AnET.isEnabled=false
                            BankNameET.isEnabled=false
                            IfscET.isEnabled=false
                            AccounHolderNameET.isEnabled=false
                            PaytmET.isEnabled=false
                            phonepeET.isEnabled=false
                            GooglepeET.isEnabled=false
                            statename.isEnabled=false
                            cityname.isEnabled=false
                            savebutton.isEnabled=false
                        }
                        else{
                            Toast.makeText(applicationContext,"No Record Found!",Toast.LENGTH_LONG).show()
                            return
                        }




                        // Both elements are cast to JsonObject without a type check, and any
                        // further entries in either array are ignored.
                        var payment_object = payment_Array.get(0) as JsonObject
                        var address_object = address_Array.get(0) as JsonObject

                        // A key missing from the object gives the text "null" in the matching
                        // field, just as for the msg value above.
                        var bankName = payment_object.get("bank_name").toString().replace("\"","")
                       var ifsc_code = payment_object.get("ifsc_code").toString().replace("\"","")
                        var ac_number = payment_object.get("ac_number").toString().replace("\"","")
                        var ac_holder_name = payment_object.get("ac_holder_name").toString().replace("\"","")
                        var paytm_number = payment_object.get("paytm_number").toString().replace("\"","")
                        var google_pay_number = payment_object.get("google_pay_number").toString().replace("\"","")
                        var phone_pay_number = payment_object.get("phone_pay_number").toString().replace("\"","")

                        // The state and district names here are only display text; the ids are not
                        // read from this response.
                        var state_name = address_object.get("state_name").toString().replace("\"","")

                        var city_name = address_object.get("district_name").toString().replace("\"","")
                        var address_lane1 = address_object.get("address_lane_1").toString().replace("\"","")
                        var pincode = address_object.get("pin_code").toString().replace("\"","")

                        // Logs the two array sizes joined together, so sizes of 1 and 1 appear as
                        // "11".
                        Log.d("kdkfkdskdjkfdjskfsdkfjskdf",(payment_Array.size()).toString()+(address_Array.size()).toString())




                        // Only names are filled in. stateId and cityid stay empty until the user
                        // picks from the dropdowns again.
                        cityname.setText(city_name)
                        // This text change also runs the state watcher, so stateId is emptied even
                        // if a pick happened before this response arrived.
                        statename.setText(state_name)
                        pincodeET.setText(pincode)
                        AnET.setText(ac_number)
                        BankNameET.setText(bankName)
                        IfscET.setText(ifsc_code)
                        AccounHolderNameET.setText(ac_holder_name)
                        PaytmET.setText(paytm_number)
                        phonepeET.setText(phone_pay_number)
                        GooglepeET.setText(google_pay_number)
                        // After this the form shows the stored profile and stays locked until the
                        // update button is tapped.
                        Address.setText(address_lane1)
                    }
                    else{
                        // Reached when payment_details is empty, and the form then stays editable
                        // so a first profile can be entered.
                        Toast.makeText(applicationContext,"No Record Found!",Toast.LENGTH_LONG).show()
                        return
                    }
                }
            }

            // Failure leaves the form editable and empty, just as when no record is found.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(applicationContext, "Unable to Connect to Internet", Toast.LENGTH_LONG).show()
            }
        })

    }
}
