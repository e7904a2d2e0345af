/*
 * Robolectric tests that drive ProfileActivity against an ApiServer on a free loopback port.
 * Before each test, RetrofitClient is pointed at that port and the session user is set to user-1.
 * ProfileLauncher.open then launches the activity and waits for its start-up answers. pick and
 * saveFullForm act as the user would, while storeProfile and request talk to the server directly.
 * storeProfile must therefore run before open if the activity is to find a profile.
 */
package com.welmetix.mkmarketing

import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import com.google.gson.JsonObject
import com.welmetix.mkmarketing.ProfileLauncher.Companion.idleUntil
import com.welmetix.mkmarketing.ProfileLauncher.Companion.open
import com.welmetix.mkmarketing.retrofit.AppKeyHolderClass
import com.welmetix.mkmarketing.retrofit.RetrofitClient
import com.welmetix.mkmarketing.session.MySession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    /**
     * Port 0 lets the system choose a free port. JUnit makes a new instance for each test, so
     * every test gets its own server.
     */
    private val server = ApiServer(0)
    private val session = MySession(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        server.start()
        // Each test has a new port, so this change makes the next getService build a new
        // ApiService.
        RetrofitClient.baseUrl = "http://localhost:${server.port}/"
        // Matches the unique_token in request(). The tests expect the activity to send the session
        // id under that name.
        session.session_userid = "user-1"
    }

    @After
    fun stop() = server.stop()

    /** Types the start of a name, as a user would, and picks the one name that the dropdown keeps. */
    private fun pick(view: AutoCompleteTextView, typed: String, name: String) {
        view.setText(typed)
        // Setting the text runs the adapter's filter. Typing Pu over Gujarat, Goa, Kerala and
        // Punjab must leave only Punjab.
        idleUntil { items(view) == listOf(name) }
        view.showDropDown()
        // mPopup is AutoCompleteTextView's internal popup. Its list exists only after
        // showDropDown.
        val list = ReflectionHelpers.getField<ListPopupWindow>(view, "mPopup").listView!!
        // Waits until the row is laid out, because clicking a row that isn't there would fail.
        idleUntil { list.childCount == 1 }
        list.performItemClick(list.getChildAt(0), 0, 0)
    }

    /**
     * Reads the adapter's current, filtered items rather than the full list.
     */
    private fun items(view: AutoCompleteTextView) = (0 until view.adapter.count).map { view.adapter.getItem(it) }

    private fun fields(activity: ProfileActivity) = with(activity) {
        // The order matches the stored values in storedProfileFillsAndLocksForm, which drops
        // savebutton with dropLast(1).
        listOf(Address, statename, cityname, pincodeET, AnET, BankNameET, IfscET, AccounHolderNameET,
            PaytmET, phonepeET, GooglepeET, savebutton)
    }

    /**
     * State and city are left out because only pick sets the activity's stateId and cityid.
     */
    private fun fill(activity: ProfileActivity) = with(activity) {
        Address.setText("12 Mall Road")
        pincodeET.setText("141001")
        AnET.setText("1234567890")
        BankNameET.setText("Punjab Bank")
        IfscET.setText("PUNB0001")
        AccounHolderNameET.setText("Asha Rani")
        PaytmET.setText("9000000001")
        phonepeET.setText("9000000002")
        GooglepeET.setText("9000000003")
    }

    /** Picks Punjab and Ludhiana as typed, fills the rest, presses Save and waits for the answer. */
    private fun saveFullForm(activity: ProfileActivity) {
        pick(activity.statename, "Pu", "Punjab")
        pick(activity.cityname, "Lu", "Ludhiana")
        fill(activity)
        activity.savebutton.performClick()
        // open already left one Toast, No Record Found!, since nothing is stored. A count of 2
        // therefore means the save answer has arrived.
        idleUntil { ShadowToast.shownToastCount() == 2 }
    }

    private fun request() = JsonObject().apply {
        addProperty("app_key", AppKeyHolderClass().appKey)
        addProperty("env_type", "Prod")
        addProperty("unique_token", "user-1")
    }

    private fun storeProfile() {
        val profile = request().apply {
            listOf("address_line_1" to "5 Beach Road", "state_id" to "2", "district_id" to "22",
                "pin_code" to "403001", "ac_number" to "42", "bank_name" to "Goa Bank", "ifsc_code" to "GOAB0001",
                "ac_holder_name" to "Ravi", "paytm" to "1", "phonepe" to "2", "googlepay" to "3"
            ).forEach { (key, value) -> addProperty(key, value) }
        }
        // execute() is synchronous, so the profile is stored before open. Its result isn't
        // checked. The later asserts expect ids 2 and 22 to resolve to Goa and South Goa.
        RetrofitClient.getService().updateuserprofile(profile).execute()
    }

    @Test
    fun opensAndLoadsStates() {
        val activity = open()
        // The states are expected in the server's order, unfiltered.
        assertEquals(listOf("Gujarat", "Goa", "Kerala", "Punjab"), items(activity.statename))
    }

    @Test
    fun loadRefusedShowsServerMsg() {
        // With an empty id, the load is refused and the server's msg is expected to be shown word
        // for word.
        session.session_userid = ""
        open()
        assertTrue(ShadowToast.showedToast("unique_token must not be empty"))
    }

    @Test
    fun noServerShowsUnableToConnect() {
        // Stopping before open makes both requests fail to connect.
        server.stop()
        open()
        assertEquals("Unable to Connect to Internet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun typedStatePickListsItsDistrictsOnly() {
        val activity = open()
        pick(activity.statename, "Pu", "Punjab")
        // 4 and 42 are the ids of Punjab and Ludhiana. Picking Goa afterwards must clear both the
        // city text and cityid.
        assertEquals("4", activity.stateId)
        assertEquals(listOf("Amritsar", "Ludhiana", "Patiala"), items(activity.cityname))
        pick(activity.cityname, "Lu", "Ludhiana")
        assertEquals("42", activity.cityid)
        pick(activity.statename, "Go", "Goa")
        assertEquals("" to "", activity.cityname.text.toString() to activity.cityid)
    }

    @Test
    fun saveChecksFieldsInOrder() {
        val activity = open()
        fill(activity)
        // Spaces alone count as empty. Only the first empty field gets the error, so pincodeET
        // stays clear.
        activity.Address.setText("   ")
        activity.pincodeET.setText("")
        activity.savebutton.performClick()
        assertEquals("Can't be Empty!", activity.Address.error)
        assertNull(activity.pincodeET.error)
        activity.Address.setText("12 Mall Road")
        activity.savebutton.performClick()
        assertEquals("Can't be Empty!", activity.statename.error)
        // Text typed without a pick sets no stateId, so the check still fails. Clearing the error
        // first proves that Save set it again.
        activity.statename.setText("Punjab")
        activity.cityname.setText("Ludhiana")
        activity.pincodeET.setText("141001")
        activity.statename.error = null
        activity.savebutton.performClick()
        assertEquals("Can't be Empty!", activity.statename.error)
    }

    @Test
    fun savingFullFormSendsPicksAndLocksIt() {
        val activity = open()
        saveFullForm(activity)
        assertEquals("Your data is successfully registered ", ShadowToast.getTextOfLatestToast())
        assertTrue(fields(activity).none { it.isEnabled })
        // The server only stores ids and resolves names from them, so these names show that the
        // activity sent the picked ids.
        val address = RetrofitClient.getService().getuserprofiledata(request()).execute().body()!!
            .getAsJsonArray("address")[0].asJsonObject
        assertEquals("Punjab", address["state_name"].asString)
        assertEquals("Ludhiana", address["district_name"].asString)
    }

    @Test
    fun saveRefusedLeavesFormEditable() {
        val activity = open()
        // The user id is emptied only after open, so the load succeeds and only the save is
        // refused.
        session.session_userid = ""
        saveFullForm(activity)
        assertEquals("No Record Found!", ShadowToast.getTextOfLatestToast())
        assertTrue(fields(activity).all { it.isEnabled })
    }

    @Test
    fun storedProfileFillsAndLocksForm() {
        storeProfile()
        val activity = open()
        assertEquals(listOf("5 Beach Road", "Goa", "South Goa", "403001", "42", "Goa Bank", "GOAB0001", "Ravi", "1", "2", "3"),
            fields(activity).dropLast(1).map { it.text.toString() })
        assertTrue(fields(activity).none { it.isEnabled })
        // The stored IFSC code must never reach the log.
        assertTrue(ShadowLog.getLogs().none { "GOAB0001" in it.msg })
    }

    @Test
    fun nothingStoredShowsNoRecordAndStaysEditable() {
        val activity = open()
        assertEquals("No Record Found!", ShadowToast.getTextOfLatestToast())
        assertTrue(fields(activity).all { it.isEnabled })
    }

    @Test
    fun updateUnlocksAndAsksForStateAgain() {
        storeProfile()
        val activity = open()
        activity.update.performClick()
        // Update clears state and city, so Save then demands a fresh pick.
        assertEquals("", activity.statename.text.toString() + activity.cityname.text)
        assertTrue(fields(activity).all { it.isEnabled })
        activity.savebutton.performClick()
        assertEquals("Can't be Empty!", activity.statename.error)
    }

    @Test
    fun backImageLeavesScreen() {
        val activity = open()
        activity.userbackbut.performClick()
        assertTrue(activity.isFinishing)
    }
}
