package com.garletia.module.client.processors;

/**
 * Callback that turns a Client into a validation key, or into null.
 */
interface CreateValidationKey {
	APIPlatformValidateClientValidationKey create(Client client);
}
