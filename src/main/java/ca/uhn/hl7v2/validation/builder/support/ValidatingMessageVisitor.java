/*
 * Base for message visitors that gather validation exceptions in one list while walking a message,
 * then hand them all out together as an array.
 */
package ca.uhn.hl7v2.validation.builder.support;

import ca.uhn.hl7v2.model.MessageVisitorSupport;
import ca.uhn.hl7v2.validation.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ValidatingMessageVisitor extends MessageVisitorSupport
{
    private final List<ValidationException> validationExceptions = new ArrayList<>();

    protected boolean addValidationException(ValidationException e)
    {
        // A null exception is dropped and reported as false rather than stored.
        if(e == null){
            return false;
        }
        validationExceptions.add(e);
        return true;
    }

    @SuppressWarnings("UnusedReturnValue")
    protected boolean addValidationExceptions(ValidationException... e)
    {
        // A null array adds nothing and returns false.
        return e != null && validationExceptions.addAll(Arrays.asList(e));
    }

    ValidationException[] getValidationExceptions()
    {
        return this.validationExceptions.toArray(new ValidationException[0]);
    }
}
