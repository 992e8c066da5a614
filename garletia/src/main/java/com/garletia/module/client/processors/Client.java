/*
 * Carries the resolved credentials and decides which key-building callback runs. key() on a plain
 * Client runs the whenValid callback, while InvalidClient runs whenInvalid. Callers can therefore
 * chain both callbacks and let the runtime type choose. Both callbacks default to returning null.
 */
package com.garletia.module.client.processors;

class Client
{

    protected String id;
    protected String secret;
    protected CreateValidationKey onInvalidKey;
    protected CreateValidationKey onValidKey;

    public Client(String id, String secret)
    {
        this.id = id;
        this.secret = secret;
        this.onValidKey = returnNull();
        this.onInvalidKey = returnNull();
    }

    public String id()
    {
        return id;
    }

    public String secret()
    {
        return secret;
    }

    public Client whenInvalid(CreateValidationKey onInvalidKey)
    {
        this.onInvalidKey = onInvalidKey;
        return this;
    }

    public Client whenValid(CreateValidationKey onValidKey)
    {
        this.onValidKey = onValidKey;
        return this;
    }

    /**
     * onInvalidKey is not used here; InvalidClient overrides this method to run it instead.
     */
    public APIPlatformValidateClientValidationKey key()
    {
        return onValidKey.create(this);
    }

    public static CreateValidationKey returnNull()
    {
        return new CreateValidationKey()
        {
            @Override
            public APIPlatformValidateClientValidationKey create(Client client)
            {
                return null;
            }
        };
    }
}
