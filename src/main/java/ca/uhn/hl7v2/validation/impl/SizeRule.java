/*
 * Primitive-value rule that passes when a value has at most the configured number of characters.
 */
package ca.uhn.hl7v2.validation.impl;

import ca.uhn.hl7v2.validation.ValidationException;

@SuppressWarnings("unused")
public class SizeRule extends AbstractPrimitiveTypeRule
{
    private final int myMaxChars;

    public SizeRule(int theMaxChars)
    {
        myMaxChars = theMaxChars;
    }

    @Override
    public ValidationException[] apply(String value)
    {
        // Null counts as passing; with a limit of 5, "abcde" passes and "abcdef" fails.
        return result(value == null || value.length() <= myMaxChars, value);
    }

    @Override
    public String getDescription()
    {
        return "%s exceeds the maximum size of " + myMaxChars + " characters";
    }
}
