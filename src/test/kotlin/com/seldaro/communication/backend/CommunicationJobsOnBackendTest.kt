/*
 * Runs communication jobs end to end through the SDK's view models and networks against the
 * backend, each test as a freshly signed-in user. The jobs include tasks, feed posts, events,
 * profiles, contact sync, conversations, message paging and calls. Callback APIs are turned into
 * blocking calls with awaitCallback, and state flows are polled with awaitValue until a condition
 * holds. Some tests log out and sign in as a second user to check what the other participant sees.
 */
package com.seldaro.communication.backend

import com.seldaro.ai.ui.signInByEmail
import com.seldaro.auth.backend.mobileUserOnBackend
import com.seldaro.auth.backend.signInOnBackend
import com.seldaro.auth.backend.startSdkOnBackend
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.communication.call.webrtc.IceServerProvider
import com.seldaro.communication.contact.network.ContactEntry
import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.network.ContactSyncRequest
import com.seldaro.communication.contact.network.ContactSyncResponse
import com.seldaro.communication.contact.viewModel.ContactSyncViewModel
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.communication.feed.viewModel.FeedViewModel
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.profile.network.ProfileNetwork
import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.chat.call.model.CallStatus
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.knownLanguage.model.KnownLanguage
import com.seldaro.core.feature.profile.network.UpdateProfileRequest
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.SubTask
import kotlin.time.Clock
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Communication jobs through the SDK's own view models and networks, the SDK started as the app starts it
 * against the backend stand-in, signed in by email code.
 */
@RunWith(RobolectricTestRunner::class)
class CommunicationJobsOnBackendTest {
    /**
     * This is the user signed in before each test. Tests compare ids and the email against it.
     */
    private lateinit var me: SeldaroUser

    @Before
    fun signedIn() {
        startSdkOnBackend()
        // The nanosecond suffix gives each test its own user, so lists such as tasks and posts
        // start empty and `single()` below holds.
        me = signInOnBackend("ann-${System.nanoTime()}@example.com")
    }

    @Test
    fun createdTaskIsListed() {
        val vm = TaskViewModel()
        // createTask reports through `onResult`, and awaitCallback blocks until it fires. The
        // subtask list is checked after the task list is fetched again.
        val task = awaitCallback<SeldaroTask?> { vm.createTask("Call the printer", "", "", "HIGH", listOf(SubTask(title = "Find number")), onResult = it) }!!
        vm.retrieve()
        assertEquals(task.id, vm.allTasks.awaitValue { it.isNotEmpty() }.single().id)
        assertEquals(1, vm.allTasks.value.single().subtasks.size)
        assertNull(vm.error.value)
    }

    @Test
    fun likesAndCommentsAreCountedOnThePost() {
        val vm = FeedViewModel()
        vm.createPost("Open on Sunday")
        val post = vm.allPosts.awaitValue { it.isNotEmpty() }.single()
        vm.likePost(post.id)
        // After one like, the test waits until the heart count reads 1, then checks that this user
        // is recorded as the liker.
        assertTrue(vm.allPosts.awaitValue { it.single().heartCount == 1 }.single().isLikedBy(me.id))
        vm.commentOnPost(post.id, "See you there")
        assertEquals("See you there", vm.comments.awaitValue { it.isNotEmpty() }.single().content)
        // The comment is counted on the post itself, and the post text is unchanged.
        assertEquals("Open on Sunday" to 1, vm.allPosts.value.single().let { it.text to it.commentTotal })
        assertNull(vm.error.value)
    }

    @Test
    fun rsvpIsRecordedAndAnUnknownEventIsRefused() {
        val vm = EventViewModel()
        val event = awaitCallback<Event?> { vm.createEvent("Stock take", "", "2026-12-20T09:00:00Z", "", "Store", "IN_PERSON", "", it) }!!
        // A YES puts this user's id in rsvpYes, and a later NO leaves it empty. An RSVP to an
        // event id that does not exist reaches the callback as null.
        assertEquals(me.id, awaitCallback<Event?> { vm.rsvp(event.id, "YES", it) }!!.rsvpYes)
        assertEquals("", awaitCallback<Event?> { vm.rsvp(event.id, "NO", it) }!!.rsvpYes)
        assertNull(awaitCallback<Event?> { vm.rsvp("no-such-event", "YES", it) })
    }

    @Test
    fun profileUpdateIsStored() = runBlocking {
        val languages = arrayListOf(KnownLanguage(name = "English"), KnownLanguage(name = "Hindi"))
        // updateAsync returns a Result, and getOrThrow fails the test on an error before the
        // payload is read.
        val profile = ProfileNetwork.shared().updateAsync(UpdateProfileRequest(me.id, "Ann", "Manager", "5", languages)).getOrThrow().payload!!
        assertEquals(listOf("English", "Hindi"), profile.knownLanguagesAsList())
        assertEquals("Manager", profile.designation)
    }

    @Test
    fun contactSyncTellsRegisteredFromUnregistered() = runBlocking {
        val bob = mobileUserOnBackend("5550103", "Bob")
        val network = ContactSyncNetwork.shared()
        // syncContacts is a suspend function that also takes a callback, so it runs in its own
        // runBlocking inside the awaitCallback lambda.
        val synced = awaitCallback<ContactSyncResponse?> { cb ->
            runBlocking { network.syncContacts(ContactSyncRequest(me.id, listOf(ContactEntry("Bobby", "5550103", "+1"), ContactEntry("Nobody", "5550199", "+1"))), cb) }
        }!!
        // Only the number held by Bob's account comes back as registered. The other contact is
        // listed by the name sent.
        assertEquals(listOf(bob.id), synced.payload.map { it.userId })
        assertEquals(listOf("Nobody"), synced.unregistered.map { it.name })
        // A lookup by number alone, with an empty first argument, finds the same account.
        assertEquals(bob.id, awaitCallback<Participant?> { cb -> runBlocking { network.findUser("", "5550103", "+1", cb) } }!!.userId)
    }

    @Test
    fun findUserByNumberAnswersThatNumbersUserOrNone() {
        val cara = mobileUserOnBackend("5550104", "Cara")
        val vm = ContactSyncViewModel()
        assertEquals(cara.id, awaitCallback<Participant?> { vm.findUserByNumber("5550104", "+1", it) }!!.userId)
        // A number with no account behind it yields null rather than an error.
        assertNull(awaitCallback<Participant?> { vm.findUserByNumber("5550198", "+1", it) })
    }

    @Test
    fun directConversationIsOpenedOnceHoldingBoth() {
        val dan = mobileUserOnBackend("5550105", "Dan")
        val vm = ConversationViewModel()
        val first = awaitCallback<Conversation?> { vm.getOrCreateDirect(dan.id, it) }!!
        val again = awaitCallback<Conversation?> { vm.getOrCreateDirect(dan.id, it) }!!
        assertEquals(first.id, again.id)
        // Calling getOrCreateDirect twice gives the same conversation. Its participants come back
        // as one comma-separated string of both ids.
        assertEquals(setOf(me.id, dan.id), again.participants.split(",").toSet())
    }

    @Test
    fun conversationAndItsMessagesReachTheOtherParticipant() {
        val bobEmail = "bob-${System.nanoTime()}@example.com"
        // This creates the second account whose id the conversation is opened with.
        val bob = signInByEmail(bobEmail).payload!!
        val conversation = awaitCallback<Conversation?> { ConversationViewModel().createConversation(bob.id, callBack = it) }!!
        // Each send uses a new view model and fails the test if the message comes back null.
        fun send(text: String) = assertNotNull(awaitCallback<Message?> { MessageViewModel().create(conversation.id, text, it) })
        // Each read builds a fresh view model and waits for retrieve's completion callback. It
        // returns the message texts as a set, so order is not compared.
        fun read() = MessageViewModel().let { vm -> awaitCallback<Unit> { done -> vm.retrieve(conversation.id) { done(Unit) } }; vm.allMessages.value.map { it.content }.toSet() }
        send("Stock arrives Monday"); send("Can you sign for it?")
        // Logging out and signing in as Bob shows the conversation from the other participant's
        // side.
        AuthHandler.shared().logout()
        signInOnBackend(bobEmail)
        val inbox = ConversationViewModel().apply { retrieve() }
        // The inbox is polled until this conversation has a preview. The preview must be the later
        // of the two messages.
        assertEquals("Can you sign for it?", inbox.allConversations.awaitValue { all -> all.any { it.id == conversation.id && it.lastMessage.isNotEmpty() } }.first { it.id == conversation.id }.lastMessage)
        assertEquals(setOf("Stock arrives Monday", "Can you sign for it?"), read())
        send("Yes, I'll be in")
        AuthHandler.shared().logout()
        // Signing back in as the first user checks that Bob's reply reached them too.
        signInOnBackend(me.email!!)
        assertEquals(setOf("Stock arrives Monday", "Can you sign for it?", "Yes, I'll be in"), read())
    }

    @Test
    fun longConversationShowsItsNewestPageThenTheOlderOne() {
        val bobEmail = "bob-${System.nanoTime()}@example.com"
        val bob = signInByEmail(bobEmail).payload!!
        val conversation = awaitCallback<Conversation?> { ConversationViewModel().createConversation(bob.id, callBack = it) }!!
        val sentAt = Clock.System.now().epochSeconds
        // The 55 messages get send times one second apart, so their order is fixed: m1 is the
        // oldest and m55 the newest.
        runBlocking { (1..55).forEach { MessageNetwork.shared().createMessageAsync(CreateMessageRequest(me.id, conversation.id, sentAt + it, "m$it", "TEXT")).getOrThrow() } }
        AuthHandler.shared().logout()
        signInOnBackend(bobEmail)
        val vm = MessageViewModel()
        fun shown() = vm.allMessages.value.map { it.content }.toSet()
        // This snapshots the scope's running child jobs, calls loadOlder, then joins only the jobs
        // started since. The test thus waits for the load loadOlder launched and nothing else.
        fun loadOlder() = vm.scope.coroutineContext.job.children.toSet().let { running ->
            vm.loadOlder(conversation.id)
            runBlocking { vm.scope.coroutineContext.job.children.filter { it !in running }.forEach { it.join() } }
        }
        awaitCallback<Unit> { done -> vm.retrieve(conversation.id) { done(Unit) } }
        // The first retrieve shows the 50 newest, m6 to m55.
        assertEquals((6..55).map { "m$it" }.toSet(), shown())
        // One older page brings in m1 to m5.
        loadOlder()
        assertEquals((1..55).map { "m$it" }.toSet(), shown())
        loadOlder()
        // A second loadOlder with nothing older left keeps the count at 55, with no duplicates.
        assertEquals(55, vm.allMessages.value.size)
    }

    @Test
    fun callEndsAndItsSessionAndIceServersDecode() = runBlocking {
        val network = CallNetwork.shared()
        val call = network.initiateCallAsync(InitiateCallRequest(me.id, "conv-1", "someone", "AUDIO")).getOrThrow().payload!!
        assertEquals(CallStatus.ENDED, network.endCallAsync(EndCallRequest(call.id, me.id)).getOrThrow().payload!!.status)
        // Ending an unknown call yields a failed Result, not a payload.
        assertTrue(network.endCallAsync(EndCallRequest("no-such-call", me.id)).isFailure)
        assertTrue(network.createSession("room-1").getOrThrow().createdAt > 0)
        // The ICE server list is read from this system property. The finally block clears it so
        // later tests do not see it.
        System.setProperty("seldaro.backend.iceServers", "stun:127.0.0.1:3478")
        try {
            assertEquals(listOf("stun:127.0.0.1:3478"), IceServerProvider.shared().fetch().single().urls)
        } finally {
            System.clearProperty("seldaro.backend.iceServers")
        }
    }
}
