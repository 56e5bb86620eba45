/*
 * Drives reminder alarms end to end under Robolectric. Reminders are inserted straight through the
 * Room DAO, and scheduleAlarm sets an alarm from them. The test then fires the alarm through the
 * shadow AlarmManager, reads the posted notification and launches each action's PendingIntent as
 * an AlarmNotificationResult activity. nextAlarm polls the shadow for an alarm other than the one
 * it is given, so each wait depends on the alarm the previous step returned. The second test posts
 * the notification directly and follows its "In 10 min" action to a new stored plan date and a
 * matching alarm.
 */
package com.cybevex.callnotespro

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.notes.Reminder
import app.notes.ReminderRepository
import com.cybevex.callnotespro.db.NotesDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(AppTestRunner::class)
class ReminderAlarmTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = ReminderRepository(app)
    /**
     * The shadows record alarms set and notifications posted, so the test can read them back and
     * fire alarms by hand.
     */
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private val hour = 60 * 60 * 1000L

    /**
     * Returns a copy that carries the id the DAO's insert returned, because the Reminder passed in
     * keeps its default id; later lookups by reminderId need the stored one.
     */
    private fun save(reminder: Reminder): Reminder = runBlocking {
        reminder.copy(reminderId = NotesDatabase.getDatabase(app)!!.reminderDao.insert(reminder))
    }

    private fun stored(id: Long) = runBlocking { repository.getReminderById(id)!! }

    /**
     * With a previous alarm given, the wait skips it, so a rescheduled alarm for the same trigger
     * time still counts as new; with null, any scheduled alarm ends the wait.
     */
    private fun nextAlarm(after: ShadowAlarmManager.ScheduledAlarm? = null): ShadowAlarmManager.ScheduledAlarm {
        waitFor { alarms.peekNextScheduledAlarm().let { it != null && it != after } }
        return alarms.peekNextScheduledAlarm()!!
    }

    /**
     * Takes the Intent saved inside the action's PendingIntent and builds the activity with it, as
     * a tap on the action would; only create() is run.
     */
    private fun startAction(action: Notification.Action) =
        Robolectric.buildActivity(AlarmNotificationResult::class.java, shadowOf(action.actionIntent).savedIntent).create()

    @Test
    fun alarmFiresNotificationWhoseCallActionDialsAndMarksDone() {
        val now = System.currentTimeMillis()
        val first = save(Reminder(number = "+15550101", note = "Quote for the roof", remindPlanDate = now + hour))
        save(Reminder(number = "+15550102", note = "Later", remindPlanDate = now + 2 * hour))
        scheduleAlarm(app)

        val alarm = nextAlarm()
        // Two reminders are stored, but only one alarm is expected: the earlier one, at now + 1
        // hour.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(now + hour, alarm.triggerAtTime)

        alarms.fireAlarm(alarm)
        waitFor { notifications.allNotifications.isNotEmpty() }
        // fired before its time, the receiver sets this reminder's alarm again
        val again = nextAlarm(alarm)
        assertEquals(now + hour, again.triggerAtTime)
        val notification = notifications.allNotifications.single()
        assertEquals("Call +15550101", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Quote for the roof", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val titles = notification.actions.map { it.title.toString() }
        assertEquals(listOf("Call", "In 10 min", "In 1 hour"), titles)

        // Action 0 is "Call", by the order of the titles asserted just above.
        startAction(notification.actions[0])
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15550101", dial.dataString)
        // The reminder is marked done asynchronously, so the stored row is polled rather than read
        // once.
        waitFor { !stored(first.reminderId).isActive }
        // the next alarm is the second reminder's
        assertEquals(now + 2 * hour, nextAlarm(again).triggerAtTime)
    }

    @Test
    fun postponeMovesThePlanDateAndSetsTheAlarmAgain() {
        val reminder = save(Reminder(number = "+15550101", remindPlanDate = System.currentTimeMillis() + hour))
        ReminderNotification(app, reminder.reminderId).show()
        waitFor { notifications.allNotifications.isNotEmpty() }

        val tapped = System.currentTimeMillis()
        startAction(notifications.allNotifications.single().actions[1])
        // The wait ends once the plan date drops below the original now + 1 hour, since "In 10
        // min" replaces it with about tap time + 10 minutes.
        waitFor { stored(reminder.reminderId).remindPlanDate < reminder.remindPlanDate }
        val planned = stored(reminder.reminderId).remindPlanDate
        // If the tap happened at T, the plan should be T + 600,000 ms at the earliest and no later
        // than the current time + 600,000 ms. Subtracting 10 minutes must therefore land within
        // tapped..now.
        assertTrue(planned - 10 * 60 * 1000L in tapped..System.currentTimeMillis())
        assertEquals(planned, nextAlarm().triggerAtTime)
    }
}
