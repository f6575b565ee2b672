package com.meltevia.loadcell

import android.app.AlertDialog
import android.graphics.Paint
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meltevia.loadcell.Door.view.DoorOpenFragment
import com.meltevia.loadcell.Door.view.ItemBillingFragment
import com.meltevia.loadcell.Door.view.ProposedItemBillingFragment
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.standin.Door
import com.meltevia.standin.MachineStandIn
import com.meltevia.standin.Tray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Shopping: products door by door, the cart, the payment list, the two door flows and their bills. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class ShoppingJobsTest : AppHarness() {
    /**
     * A getter, so each use reads MachineStandIn.state at that moment instead of keeping one
     * instance.
     */
    private val state get() = MachineStandIn.state
    /**
     * The MPIN user's phone number; the updateProposedJson request path is also matched against
     * it.
     */
    private val user = "9876543210"

    /**
     * Holds the lock on state.requests while filtering. filter builds a new list, so the result
     * stays usable after the lock is released.
     */
    private fun requests(path: String) = synchronized(state.requests) { state.requests.filter { path in it } }

    /** the doors the machine was asked to open, in order */
    private fun openedDoors() = requests("/openDoor").map { Regex("door_id=(\\d+)").find(it)!!.groupValues[1].toInt() }

    private fun order() = state.order(sp.getString("order_id"))!!

    /** the machine controller stops answering (true) or answers again (false) */
    private fun machineUnreachable(yes: Boolean) =
        sp.addString("PI_URL", sp.getString("PI_URL").replace(if (yes) ":5000" else ":5001", if (yes) ":5001" else ":5000"))

    /** from the phone screen, the data file's access code opens its order's pick-up */
    private fun pickUp() {
        // The phone screen can take longer to appear after launch, hence the 30 s limit.
        waitForScreen<OtpPhoneFragment>(30000)
        type(R.id.access_code, "482913")
        click(R.id.submitPhoneNo)
        waitForScreen<PickProductFragment>()
    }

    /** the bill screen T meets a machine that stops answering: its error shows, and finishing leaves for good */
    private inline fun <reified T : Fragment> billErrorThenFinishLeavesForGood(invoice: Int, finish: Int) {
        // Moves PI_URL to port 5001, so the bill screen's request to the machine fails.
        machineUnreachable(true)
        waitForScreen<T>(15000)
        check(waitFor { view(invoice).isShown })
        // Restores port 5000 before Finish, so that later requests reach the machine again.
        machineUnreachable(false)
        click(finish)
        waitForScreen<OtpPhoneFragment>()
        // Advances 11 s. If the error page's own timer were still pending, it would have fired by
        // now, so the screen check proves that Finish cancelled it.
        clockOn(11) // past the error page's 10 s
        assertTrue(screen() is OtpPhoneFragment)
    }

    /** from the phone screen, the data file's MPIN user logs in and sees door 1's products */
    private fun loginToProducts(loaded: String = "Mineral Water 500ml") {
        loginWithMpin(user)
        waitForText(loaded)
    }

    /** the shown row of a list (a product card, a cart line, a bill line) that shows the text */
    private fun row(list: Int, text: String): ViewGroup {
        // Only the RecyclerView's attached children are searched, so a row that has not been laid
        // out is never found. first throws if no shown row contains the text.
        val rv = view(list) as RecyclerView
        return (0 until rv.childCount).map { rv.getChildAt(it) as ViewGroup }.first { texts(it).contains(text) }
    }

    /**
     * Depth-first search for a shown TextView whose text matches exactly. A child's failure is
     * swallowed by runCatching, so only the outer checkNotNull reports, with every text under
     * root.
     */
    private fun find(root: View, text: String): View = checkNotNull(
        if (root is TextView && root.text == text && root.isShown) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { runCatching { find(g.getChildAt(it), text) }.getOrNull() } }
    ) { "no \"$text\" in ${texts(root)}" }

    /** taps the shown text inside root (or the nearest clickable view holding it) */
    private fun tap(root: View, text: String) {
        var v = find(root, text)
        // Climbs parents until one has a click listener, so tapping a label clicks its card or
        // button. If no ancestor has a listener, the cast fails at the top of the tree.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // Gives the click's posted work 100 ms to run before the next step.
        runFor(100)
    }

    /**
     * Searches only the row's direct TextView children for the exact text, and tests the
     * strike-through bit of their paint flags.
     */
    private fun struck(list: Int, text: String) =
        (row(list, text).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }.filterIsInstance<TextView>()
            .first { it.text == text }.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG) != 0

    private fun dialog(): AlertDialog {
        // Waits up to 5 s for the latest dialog to be showing; on failure the message lists the
        // screen's texts.
        check(waitFor(5000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }) { "no dialog on ${texts()}" }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun answer(button: Int) {
        // button is an AlertDialog constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog().getButton(button).performClick()
        runFor(100)
    }

    /** water x2 (door 1) and a sandwich at the user's offer price (door 2), shown in the cart */
    private fun fillCart() {
        loginToProducts()
        tap(row(R.id.productRecyclerView, "Mineral Water 500ml"), "ADD")
        tap(row(R.id.productRecyclerView, "Mineral Water 500ml"), "+")
        tap(view(R.id.list_doors), "Door 2")
        waitForText("Veg Sandwich")
        tap(row(R.id.productRecyclerView, "Veg Sandwich"), "ADD")
        click(R.id.move_to_cart)
        waitForScreen<CartFragment>()
        // Pay now is only checked once enabled, after the machine has answered for the cart.
        check(waitFor { view(R.id.pay_now).isEnabled })
    }

    private fun toPaymentList() {
        fillCart()
        click(R.id.pay_now)
        waitForScreen<PaymentList>()
        // Waiting for a method's label ensures the list has loaded before choose taps it.
        waitForText("Neuu account")
    }

    /** the payment list: tap the method's row, then the toolbar button that submits it */
    private fun choose(label: String) {
        tap(view(R.id.paymentRecyclerView), label)
        // On the payment list, back_btn is the button that submits the chosen method.
        click(R.id.back_btn)
    }

    @Test
    fun productsDoorByDoorGoToTheProposedCartAndThePaymentList() {
        launch()
        // Door 3 is disabled before login, so its tab later shows the disabled message.
        state.doors[3]!!.enabled = false
        loginToProducts()
        // Only door 1's products show before another tab is chosen.
        assertTrue(shows("Cold Coffee 200ml") && shows("Rs 10 off") && !shows("Veg Sandwich"))
        tap(row(R.id.productRecyclerView, "Mineral Water 500ml"), "ADD")
        tap(row(R.id.productRecyclerView, "Mineral Water 500ml"), "+")
        tap(view(R.id.list_doors), "Door 2")
        waitForText("Veg Sandwich")
        assertFalse(shows("Mineral Water 500ml"))
        // the user's offer: the first sandwich at 40, shown with its text
        assertEquals(listOf("Veg Sandwich", "₹40", "₹80", "First sandwich at Rs 40", "ADD"), texts(row(R.id.productRecyclerView, "Veg Sandwich")))
        tap(row(R.id.productRecyclerView, "Veg Sandwich"), "ADD")
        // The 3 items are 2 waters plus 1 sandwich. The total of 80 is 2 × 20 for the water plus
        // 40 for the sandwich at its offer price.
        assertTrue(shows("3 items") && shows("Total ₹80"))
        tap(view(R.id.list_doors), "Door 3")
        waitForText("Door 3 is disabled")

        click(R.id.move_to_cart)
        waitForScreen<CartFragment>()
        waitForText("Order Summary")
        check(waitFor { view(R.id.pay_now).isEnabled })
        // the machine's proposal: the sandwich at the offer price, 40 off the MRP total
        assertEquals(listOf("Mineral Water 500ml", "40", "-", "2", "+"), texts(row(R.id.cart_recyclerview, "Mineral Water 500ml")))
        assertEquals(listOf("Veg Sandwich", "40", "-", "1", "+", "First sandwich at Rs 40"), texts(row(R.id.cart_recyclerview, "Veg Sandwich")))
        assertEquals("₹80", (view(R.id.total_invoice_amount2) as TextView).text)
        assertEquals("- ₹40", (view(R.id.offer_amount) as TextView).text)
        // The stored doors to open are those of the cart's items: water in door 1, the sandwich in
        // door 2.
        assertEquals("[1, 2]", sp.getString("doors_to_open"))

        tap(row(R.id.cart_recyclerview, "Mineral Water 500ml"), "+")
        // One more water makes 3 × 20 + 40 = 100. Pay now is re-enabled once the new proposal is
        // answered.
        check(waitFor { (view(R.id.total_invoice_amount2) as TextView).text == "₹100" && view(R.id.pay_now).isEnabled })
        // Two proposal requests are expected: one when the cart opened and one after the +.
        assertEquals(2, requests("/updateProposedJson?imei=${state.imei}&userId=$user").size)
        assertEquals(mapOf(1 to 3, 3 to 1), state.quantities(order().cart))

        click(R.id.pay_now)
        waitForScreen<PaymentList>()
        waitForText("Select payment method")
        assertTrue(shows("Neuu account") && shows("Paytm"))
    }

    @Test
    fun machineRefusingTheProposalGivesTheLocalCartAndEmptyingItLeavesForTheProducts() {
        launch()
        loginToProducts()
        tap(row(R.id.productRecyclerView, "Cold Coffee 200ml"), "ADD")
        tap(view(R.id.list_doors), "Door 2")
        waitForText("Veg Sandwich")
        tap(row(R.id.productRecyclerView, "Veg Sandwich"), "ADD")
        state.orders.clear() // the machine no longer knows the order: /updateProposedJson answers res false
        click(R.id.move_to_cart)
        waitForScreen<CartFragment>()
        check(waitFor { view(R.id.pay_now).isEnabled })
        // prices from the product list: selling prices, against the MRP total
        assertEquals(listOf("Cold Coffee 200ml", "50", "-", "1", "+", "Rs 10 off"), texts(row(R.id.cart_recyclerview, "Cold Coffee 200ml")))
        assertEquals(listOf("Veg Sandwich", "70", "-", "1", "+"), texts(row(R.id.cart_recyclerview, "Veg Sandwich")))
        // Here the total is 50 + 70, the two selling prices from the product list.
        assertEquals("₹120", (view(R.id.total_invoice_amount2) as TextView).text)
        assertEquals("- ₹20", (view(R.id.offer_amount) as TextView).text)
        // The cart is still stored locally, with quantities kept as strings.
        assertTrue(sp.getString("proposed_item_list").contains("\"qty\":\"1\""))

        tap(row(R.id.cart_recyclerview, "Veg Sandwich"), "-")
        // With the sandwich removed, only the coffee's 50 remains.
        check(waitFor { (view(R.id.total_invoice_amount2) as TextView).text == "₹50" })
        assertFalse(shows("Veg Sandwich"))
        tap(row(R.id.cart_recyclerview, "Cold Coffee 200ml"), "-")
        // Removing the last item opens the empty-cart dialog instead of leaving an empty list.
        assertEquals("Cart is empty. Please add some item.", shadowOf(dialog()).title)
        answer(AlertDialog.BUTTON_POSITIVE)
        waitForScreen<ProductListFragment>()
        waitForText("Mineral Water 500ml")
    }

    @Test
    fun emptyCartAsksToAddItemsAndADiscardedCartIsDropped() {
        launch()
        loginToProducts()
        click(R.id.cart_card)
        answer(AlertDialog.BUTTON_POSITIVE) // "Ok": stay
        assertTrue(screen() is ProductListFragment)
        tap(row(R.id.productRecyclerView, "Mineral Water 500ml"), "ADD")
        // back with a cart never shown in the cart screen: asked first too
        click(R.id.back_btn)
        assertEquals("Discard cart?", shadowOf(dialog()).title)
        answer(AlertDialog.BUTTON_NEGATIVE)
        click(R.id.move_to_cart)
        waitForScreen<CartFragment>()
        check(waitFor { view(R.id.pay_now).isEnabled })
        // back for more items with one more tapped on the way: the machine answers once the cart is gone
        view(R.id.add_more_item).performClick()
        find(row(R.id.cart_recyclerview, "Mineral Water 500ml"), "+").performClick()
        // Sleeps in wall-clock time rather than the harness clock before checking the product
        // list.
        Thread.sleep(1000)
        waitForScreen<ProductListFragment>()
        // The + tapped on the way out is counted: 1 + 1 = 2 items.
        waitForText("2 items")
        // back with a cart: asked first
        click(R.id.back_btn)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(screen() is ProductListFragment)
        click(R.id.back_btn)
        assertEquals("Discard cart?", shadowOf(dialog()).title)
        answer(AlertDialog.BUTTON_POSITIVE)
        waitForScreen<OtpPhoneFragment>()
        // Discarding clears the stored selection and sets the item count back to 0.
        assertEquals("", sp.getString("selected_product_list"))
        assertEquals(0, sp.getInt("total_count"))

        // a new session starts with an empty cart; "Cancel order" on the empty-cart question leaves
        loginToProducts()
        // The discarded item does not come back in a new session.
        assertFalse(shows("1 items"))
        click(R.id.cart_card)
        answer(AlertDialog.BUTTON_NEGATIVE)
        waitForScreen<OtpPhoneFragment>()
    }

    @Test
    fun neuuOpensTheCartsDoorsOneByOneAndBillsWhatWasTakenAgainstTheProposal() {
        launch()
        toPaymentList()
        state.taken = mapOf(1 to 1, 4 to 1) // one water of two, no sandwich, a yogurt that was not in the cart
        choose("Neuu account")
        waitForScreen<PickProductFragment>()
        assertEquals("neuu", sp.getString("payment_type"))
        waitForText("Door 1 is open")
        // The pick list shows only the open door's items, here door 1's two waters.
        assertEquals(listOf("Mineral Water 500ml", "2 Qty"), texts(view(R.id.pick_product_list)))
        waitForText("Door 1 is closed", 15000)
        waitForText("Door 2 is open", 10000)
        assertEquals(listOf("Veg Sandwich", "1 Qty"), texts(view(R.id.pick_product_list)))
        waitForScreen<ProposedItemBillingFragment>(20000)
        waitForText("Thank you!")
        // Only the cart's doors are opened, in order.
        assertEquals(listOf(1, 2), openedDoors())
        // Neuu payment never sends an updatePaymentGateway request.
        assertEquals(0, requests("/updatePaymentGateway").size)

        val bill = R.id.proposed_recyclerView
        // Trace: the proposed 2 waters and the sandwich are struck as not taken as proposed. The
        // one water taken is billed on an EXTRA line at ₹20, and the yogurt at ₹45.
        assertEquals(listOf("Mineral Water 500ml", "x2", "₹40"), texts(row(bill, "x2")))
        assertTrue(struck(bill, "x2"))
        assertTrue(struck(bill, "Veg Sandwich"))
        assertEquals(listOf("Mineral Water 500ml", "EXTRA", "x1", "₹20"), texts(row(bill, "EXTRA")))
        assertEquals(listOf("Greek Yogurt", "x1", "₹45"), texts(row(bill, "Greek Yogurt")))
        assertFalse(struck(bill, "Greek Yogurt"))
        assertEquals("₹65", (view(R.id.proposed_total_value) as TextView).text)
        assertEquals(65.0, state.sales[order().id]!!.getDouble("total_amount"), 0.0)

        click(R.id.proposed_finish)
        waitForScreen<OtpPhoneFragment>()
    }

    /** a Paytm-wallet user the wallet knows ("repeat") is sent to the door selection */
    private fun walletToDoorSelection() {
        launch()
        state.gatewaysPay = true
        state.data.getJSONArray("active_payment_gateways").getJSONObject(1).getJSONArray("payments")
            .put(JSONObject(mapOf("name" to "PayTM_WALLET", "label" to "Paytm wallet", "active" to 1)))
        toPaymentList()
        // "repeat" marks a user the wallet already knows, which sends the flow to door selection.
        check(waitFor { sp.getString("user_paytm_eligibility") == "repeat" })
        runFor(2500) // the list is redrawn with the wallet enabled
        choose("Paytm wallet")
        waitForScreen<DoorOpenFragment>()
        waitForText("Select Doors")
        assertEquals(listOf("DOOR 1", "DOOR 2", "DOOR 3"), texts(view(R.id.table_layout)))
        val label = find(view(R.id.table_layout), "DOOR 3")
        assertTrue("the label is drawn inside its tile", label.bottom <= (label.parent as View).height)
        // With no door selected, the open button stays hidden.
        assertFalse(view(R.id.open_door).isShown)
    }

    @Test
    fun walletUserSelectsDoorsOpensThemOneByOneAndGetsTheItemBill() {
        walletToDoorSelection()
        tap(view(R.id.table_layout), "DOOR 2")
        tap(view(R.id.table_layout), "DOOR 1")
        tap(view(R.id.table_layout), "DOOR 3")
        // A second tap on a selected tile unselects it, leaving doors 1 and 2.
        tap(view(R.id.table_layout), "DOOR 3") // unselected again
        // Doors open in ascending order (1, then 2) even though door 2 was tapped first.
        click(R.id.open_door)
        waitForText("Door 1 is open")
        assertEquals(order().id, state.cameraOrder)
        waitForText("Door 1 is closed", 15000)
        waitForText("Door 2 is open", 10000)
        waitForScreen<ItemBillingFragment>(20000)
        waitForText("Thank you!")
        assertEquals(listOf(1, 2), openedDoors())
        assertEquals("paytm_wallet", order().gateway)
        assertEquals(listOf("Mineral Water 500ml", "x2", "₹40"), texts(row(R.id.recyclerView, "Mineral Water 500ml")))
        assertEquals(listOf("Veg Sandwich", "x1", "₹40"), texts(row(R.id.recyclerView, "Veg Sandwich")))
        // 2 × 20 + 40 = 80, and the order is marked billed.
        assertEquals("₹80", (view(R.id.total_value) as TextView).text)
        assertEquals("billed", order().status)

        click(R.id.finish)
        waitForScreen<OtpPhoneFragment>()
    }

    @Test
    fun doorThatFailsToOpenIsSkippedForTheNextDoor() {
        walletToDoorSelection()
        tap(view(R.id.table_layout), "DOOR 1")
        tap(view(R.id.table_layout), "DOOR 2")
        // Door 1 is disabled after it was selected. Only key 3, the sandwich, is taken.
        state.doors[1]!!.enabled = false
        state.taken = mapOf(3 to 1)
        click(R.id.open_door)
        waitForText("Unable to open door.\nPlease proceed with next door")
        waitForText("Door 2 is open", 10000)
        waitForScreen<ItemBillingFragment>(20000)
        // Door 1 is requested once and then skipped; here there are no retries, unlike pick-up.
        assertEquals(listOf(1, 2), openedDoors())
        waitForText("Thank you!")
        assertEquals(listOf("Veg Sandwich", "x1", "₹40"), texts(row(R.id.recyclerView, "Veg Sandwich")))
        assertFalse(shows("Mineral Water 500ml"))
    }

    @Test
    fun doorPageLeftWhileADoorIsOpenChecksTheDoorNoMore() {
        walletToDoorSelection()
        tap(view(R.id.table_layout), "DOOR 1")
        click(R.id.open_door)
        waitForText("Door 1 is open")
        controller.pause().resume() // the kiosk is left and comes back: the app starts over at setup
        check(waitFor { screen() !is DoorOpenFragment })
        clockOn(9)
        // 9 s after leaving, no request to close the door was sent.
        assertEquals(0, requests("/closeDoor").size)
    }

    @Test
    fun billThatCannotBeHadShowsTheErrorAndFinishLeavesForGood() {
        walletToDoorSelection()
        tap(view(R.id.table_layout), "DOOR 1")
        click(R.id.open_door)
        waitForText("Door 1 is closed", 15000)
        billErrorThenFinishLeavesForGood<ItemBillingFragment>(R.id.invoice_text, R.id.finish)
    }

    @Test
    fun cancellingTheOrderAtTheDoorSelectionAsksFirstAndLeaves() {
        walletToDoorSelection()
        click(R.id.back_btn)
        // The dialog's title, message and buttons, in view order.
        assertEquals(listOf("Cancel order?", "Are you sure you want to cancel this order?", "Cancel", "Yes"), texts(dialog().window!!.decorView))
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(screen() is DoorOpenFragment)
        click(R.id.back_btn)
        answer(AlertDialog.BUTTON_POSITIVE)
        waitForScreen<OtpPhoneFragment>()
        // Cancelling opens no door and leads to exactly one refund request.
        assertEquals(listOf<Int>(), openedDoors())
        check(waitFor { requests("/PaytmRefund").size == 1 }) { "no refund request" }
    }

    @Test
    fun accessCodePickUpOpensTheOrdersDoorsAndBillsIt() {
        launch()
        pickUp()
        waitForText("Door 1 is open")
        assertEquals(listOf("Mineral Water 500ml", "2 Qty"), texts(view(R.id.pick_product_list)))
        // Door 1's open and close cycle has to pass before door 2, hence the 25 s limit.
        waitForText("Door 2 is open", 25000)
        assertEquals(listOf("Greek Yogurt", "1 Qty"), texts(view(R.id.pick_product_list)))
        waitForScreen<ProposedItemBillingFragment>(20000)
        waitForText("Thank you!")
        assertEquals(listOf(1, 2), openedDoors())
        val bill = R.id.proposed_recyclerView
        assertEquals(listOf("Mineral Water 500ml", "x2", "₹40"), texts(row(bill, "Mineral Water 500ml")))
        assertEquals(listOf("Greek Yogurt", "x1", "₹45"), texts(row(bill, "Greek Yogurt")))
        // Both items were taken as ordered, so nothing is struck and there is no EXTRA line.
        assertFalse(struck(bill, "Mineral Water 500ml") || struck(bill, "Greek Yogurt") || shows("EXTRA"))
        // 40 for two waters + 45 for the yogurt = 85.
        assertEquals("₹85", (view(R.id.proposed_total_value) as TextView).text)
        assertEquals(listOf("482913"), state.usedAccessCodes)
        // Tray 1's stock is checked after the pick-up took its waters.
        assertEquals(8, state.trays[1]!!.stock)
    }

    @Test
    fun pickUpDoorThatWillNotOpenIsRetriedThenSkipped() {
        launch()
        // Door 2 will not open. Only 2 of key 1 are taken, so the waters are billed and the yogurt
        // is not.
        state.doors[2]!!.enabled = false
        state.taken = mapOf(1 to 2)
        pickUp()
        waitForText("Door 1 is open")
        waitForText("Unable to open door 2", 25000)
        // Door 2 is requested 7 times in all before it is given up.
        assertEquals(listOf(1, 2, 2, 2, 2, 2, 2, 2), openedDoors())
        waitForScreen<ProposedItemBillingFragment>(15000)
        // Only the two waters, 2 × 20 = 40, are billed.
        waitForText("₹40")
        assertTrue(struck(R.id.proposed_recyclerView, "Greek Yogurt"))
        assertFalse(struck(R.id.proposed_recyclerView, "Mineral Water 500ml"))
    }

    @Test
    fun pickUpDoorsThatWillNotOpenAreEachRetriedAndAFailedBillFinishesForGood() {
        launch()
        state.doors[1]!!.enabled = false
        state.doors[2]!!.enabled = false
        pickUp()
        waitForText("Unable to open door 1", 25000)
        waitForText("Unable to open door 2", 25000)
        // Each door gets its own 7 attempts, door 1's finishing before door 2's start.
        assertEquals(List(7) { 1 } + List(7) { 2 }, openedDoors())
        billErrorThenFinishLeavesForGood<ProposedItemBillingFragment>(R.id.proposed_invoice_text, R.id.proposed_finish)
    }

    @Test
    fun pickUpPageLeftOnItsErrorPageOpensNoMoreDoors() {
        launch()
        state.doors[1]!!.enabled = false
        pickUp()
        waitForText("Unable to open door 1", 25000)
        controller.pause().resume() // the kiosk is left and comes back: the app starts over at setup
        check(waitFor { screen() !is PickProductFragment })
        clockOn(8)
        // Still exactly door 1's 7 attempts: leaving the page stopped further door requests.
        assertEquals(List(7) { 1 }, openedDoors())
    }

    @Test
    fun productsOutOfStockAreGreyedAndAMachineWithoutStockShowsNothingToBuy() {
        launch()
        // Empties trays 2, 5 and 6; the coffee row then shows "Out of stock" while staying listed.
        for (t in listOf(2, 5, 6)) state.trays[t]!!.stock = 0
        // Adds door 12 with a tray whose stock is 3, so its tab has a product to show.
        state.doors[12] = Door(12, true)
        state.trays[7] = Tray(7, 12, 105, 3, 0.0)
        loginToProducts()
        assertEquals(listOf("Cold Coffee 200ml", "₹50", "₹60", "Rs 10 off", "ADD", "Out of stock"), texts(row(R.id.productRecyclerView, "Cold Coffee 200ml")))
        assertFalse(texts(row(R.id.productRecyclerView, "Mineral Water 500ml")).contains("Out of stock"))
        tap(view(R.id.list_doors), "Door 3")
        waitForText("No product available in door 3")
        tap(view(R.id.list_doors), "Door 12") // door 12's tab shows door 12, not door 2
        waitForText("Fruit Bowl")
        assertFalse(shows("Veg Sandwich"))
        click(R.id.back_btn) // an empty cart leaves without asking
        waitForScreen<OtpPhoneFragment>()

        // With every tray empty, login leads to the no-products screen.
        state.trays.values.forEach { it.stock = 0 }
        loginToProducts("No products available right now")
        click(R.id.ok_btn)
        waitForScreen<OtpPhoneFragment>()
        // left by the back button, the empty screen's own return to the phone screen does not fire later
        loginToProducts("No products available right now")
        click(R.id.back_btn)
        waitForScreen<OtpPhoneFragment>()
        // 61 s later the phone screen is still showing, so the empty screen's own timer was
        // cancelled.
        clockOn(61)
        assertTrue(screen() is OtpPhoneFragment)
    }
}
