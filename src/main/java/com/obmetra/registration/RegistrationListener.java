package com.obmetra.registration;

/**
 * Handed to the registration screen by the screen that offers the upgrade.
 */
public interface RegistrationListener
{
}
