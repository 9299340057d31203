/*
 * Sends each text of a list as its own SMS to one number through the default SmsManager,
 * optionally writing an app-log entry for each. The three other list methods all forward to
 * queueSms, so they behave the same.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.telephony.SmsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.AppLogger;

/**
 * Sends alarm texts by SMS: the texts of packets the network could not carry (to the monitoring
 * centre) and the alarm message to the user's contacts. With log, each SMS is written to the app log.
 */
public class SmsFallback {

    public void queueSms(List<String> texts, String number, boolean log) {
        // Texts go out in list order, one message each; an empty list sends nothing.
        for (String text : texts) {
            sendSms(text, number, log);
        }
    }

    public void sendMessages(List<String> texts, String number, boolean log) { queueSms(texts, number, log); }

    public void process(List<String> texts, String number, boolean log) { queueSms(texts, number, log); }

    public void handle(List<String> texts, String number, boolean log) { queueSms(texts, number, log); }

    @SuppressWarnings("deprecation")
    public void sendSms(String text, String number, boolean log) {
        // No sent or delivery intents are passed, so the result of the send is not reported back
        // here.
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
        if (log) {
            // The 14-digit stamp is split into its first 8 digits (yyyyMMdd) and last 6 (HHmmss)
            // for the log's date and time fields.
            String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            new AppLogger().logEvent("SMS", date.substring(0, 8), date.substring(8), "SMS TO " + number, "", "");
        }
    }
}
