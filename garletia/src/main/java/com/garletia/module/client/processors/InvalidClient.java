package com.garletia.module.client.processors;

/**
 * Returned when the credentials could not be resolved; its key() runs the whenInvalid callback
 * rather than whenValid.
 */
class InvalidClient extends Client
    {
        public InvalidClient()
        {
            super(null,null);
        }

        @Override
        public APIPlatformValidateClientValidationKey key()
        {
            return onInvalidKey.create(this);
        }
    }
