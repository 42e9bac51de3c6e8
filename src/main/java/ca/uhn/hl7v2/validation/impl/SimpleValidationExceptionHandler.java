/*
 * Collecting handler whose result is simply whether validation failed; it is also its own factory,
 * building a fresh handler for each context it is given.
 */
package ca.uhn.hl7v2.validation.impl;

import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.validation.CollectingValidationExceptionHandler;
import ca.uhn.hl7v2.validation.ValidationExceptionHandler;
import ca.uhn.hl7v2.validation.ValidationExceptionHandlerFactory;

@SuppressWarnings("unused")
public class SimpleValidationExceptionHandler extends CollectingValidationExceptionHandler <Boolean> implements ValidationExceptionHandlerFactory<Boolean>

{

    public SimpleValidationExceptionHandler(HapiContext context) {
        super(context);
    }

    @Override
    public Boolean result() {
        // The result is the base class's hasFailed flag, boxed.
        return hasFailed();
    }

    @Override
    public ValidationExceptionHandler<Boolean> getNewInstance(HapiContext context) {
        return new SimpleValidationExceptionHandler(context);
    }
}
