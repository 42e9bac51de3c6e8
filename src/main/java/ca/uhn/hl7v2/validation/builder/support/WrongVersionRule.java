/*
 * Message rule that fails every message it is given, returning exactly one exception that reports
 * the message's version as invalid, located at MSH field 12 and tagged with the
 * unsupported-version error code.
 */
package ca.uhn.hl7v2.validation.builder.support;

import ca.uhn.hl7v2.ErrorCode;
import ca.uhn.hl7v2.Location;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.validation.MessageRule;
import ca.uhn.hl7v2.validation.ValidationException;
import ca.uhn.hl7v2.validation.impl.AbstractMessageRule;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class WrongVersionRule extends AbstractMessageRule
{
    /**
     * Shared instance; the rule has no fields, so one object can serve every caller.
     */
    public static final MessageRule WRONG_VERSION = new WrongVersionRule();

    @Override
    public ValidationException[] apply(Message msg)
    {
        List<ValidationException> exceptions = new ArrayList<>();

        ValidationException ve = new ValidationException("Invalid version: " + msg.getVersion());
        Location location = new Location().withSegmentName("MSH").withField(12);
        ve.setLocation(location);
        ve.setError(ErrorCode.UNSUPPORTED_VERSION_ID);
        exceptions.add(ve);

        return exceptions.toArray(new ValidationException[0]);
    }
}
