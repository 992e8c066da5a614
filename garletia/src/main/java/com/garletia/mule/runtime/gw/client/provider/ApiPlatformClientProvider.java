/*
 * Owns one ApiPlatformClient and drives its lifecycle: configureClient checks and applies a
 * gateway configuration and reports failure as false instead of throwing, connectClient makes one
 * connection attempt and hands a failure to the retrier, and shutdown stops both. A successful
 * connection, on the first try or on a retry, notifies the registered connection listeners. The
 * listenersNotified flag is shared by all attempts, so listeners are told at most once per
 * provider.
 */
package com.garletia.mule.runtime.gw.client.provider;

import static com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor.errorMessage;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.garletia.anypoint.retry.RunnableRetrier;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.exception.GatewayConfigurationException;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.exception.NormalizedExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.exception.RecoverableExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.exception.UnauthorizedException;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class ApiPlatformClientProvider {

  private static final String CONNECTION_ERROR_DESCRIPTION = "connect with API Manager";

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApiPlatformClientProvider.class);

  private final NormalizedExceptionMessageLogger normalizedLogger = new RecoverableExceptionMessageLogger(LOGGER);

  private ApiPlatformClient client;
  private final RunnableRetrier<String> retrier;
  private final AtomicBoolean listenersNotified = new AtomicBoolean(false);
  /**
   * Iteration over a CopyOnWriteArrayList works on a snapshot, so adding a listener while
   * notification runs cannot throw ConcurrentModificationException; a listener added after
   * notification has happened is never called.
   */
  private List<ApiPlatformClientConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

  public ApiPlatformClientProvider(String runtimeId, RunnableRetrier<String> reconnectionRetrier) {
    client = new ApiPlatformClient(runtimeId);
    this.retrier = reconnectionRetrier;
  }

  /**
   * Every failure path, including the validation checks and any exception from client.configure,
   * is logged and returned as false, so callers only need to check the result.
   */
  public boolean configureClient(GatewayConfiguration configuration) {
    try {
      if (!validConfiguration(configuration)) {
        return false;
      }

      client.configure(configuration);
      return true;
    } catch (GatewayConfigurationException e) {
      LOGGER.error("Unable to start API Platform Client. {}", errorMessage(e));
      return false;
    } catch (URISyntaxException e) {
      LOGGER.error("Invalid URL configured. API Platform client is DISABLED. {}", errorMessage(e));
      return false;
    } catch (Exception e) {
      LOGGER.error("An invalid Gateway configuration was detected. API Platform client is DISABLED. {}", errorMessage(e));
      return false;
    }
  }

  /**
   * The first attempt runs on the caller; any Throwable from it schedules doConnect under the
   * "clientConnect" key, and the retry timing is left to the retrier.
   */
  public void connectClient() {
    try {
      doConnect();
    } catch (Throwable t) {
      retrier.scheduleRetry("clientConnect", this::doConnect);
    }
  }

  /**
   * Failures are logged and then rethrown so that connectClient, or the retrier running a retry,
   * sees the attempt as failed; an UnauthorizedException also gets an explicit credentials
   * message.
   */
  private void doConnect() {
    try {
      client.connect();
      LOGGER.info("Client ID and Client Secret successfully validated against API Manager.");
      notifyListeners();
    } catch (UnauthorizedException e) {
      LOGGER.error("Client ID and Client Secret could not be validated against API Manager.");
      normalizedLogger.error(CONNECTION_ERROR_DESCRIPTION, e);
      throw e;
    } catch (Throwable t) {
      normalizedLogger.error(CONNECTION_ERROR_DESCRIPTION, t);
      throw t;
    }
  }

  public ApiPlatformClient getClient() {
    return client;
  }

  /**
   * Disposing the retrier after shutting down the client also drops any pending reconnection
   * attempt it still holds.
   */
  public void shutdown() {
    client.shutdown();
    retrier.dispose();
  }

  public void addConnectionListener(ApiPlatformClientConnectionListener listener) {
    connectionListeners.add(listener);
  }

  private void notifyListeners() {
    // compareAndSet makes notification happen once even if two connection attempts succeed at the
    // same time.
    if (!this.listenersNotified.compareAndSet(false, true)) {
      return;
    }
    connectionListeners.forEach((ApiPlatformClientConnectionListener listener) -> {
      try {
        listener.onClientConnected();
      } catch (Exception e) {
        LOGGER.warn("Error on Platform Client connected listener. {}", errorMessage(e));
      }
    });
  }

  /**
   * The checks run in order and the first failing one decides the warning; with a blank base URI
   * and offline mode both set, only the base_uri warning is logged.
   */
  private boolean validConfiguration(GatewayConfiguration configuration) {
    if (!platformUriIsSet(configuration)) {
      if (configuration.platformClient().isOnPrem()) {
        LOGGER
            .warn("On Prem mode is enabled but anypoint.platform.base_uri is not set. API Platform client is DISABLED.");
      } else {
        LOGGER.warn("anypoint.platform.base_uri is not set. API Platform client is DISABLED.");
      }
      return false;
    }

    if (configuration.platformClient().isOfflineModeEnabled()) {
      LOGGER.warn("Client ID or Client Secret were not provided. API Platform client is DISABLED.");
      return false;
    }

    return true;
  }

  private boolean platformUriIsSet(GatewayConfiguration configuration) {
    // isBlank treats null, empty and whitespace-only URIs as not set.
    return !isBlank(configuration.platformClient().getPlatformUri());
  }
}
