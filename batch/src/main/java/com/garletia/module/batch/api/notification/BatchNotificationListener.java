package com.garletia.module.batch.api.notification;

import org.mule.api.context.notification.CustomNotificationListener;

/**
 * A listener interface for the {@link BatchNotification}.  Implementations of
 * this interface are fired each time that a notable event occurs in the scope of a
 * {@link BatchJobInstance}.
 */
public interface BatchNotificationListener extends CustomNotificationListener<BatchNotification>
{
}
