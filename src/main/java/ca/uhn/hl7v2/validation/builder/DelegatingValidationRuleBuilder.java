package ca.uhn.hl7v2.validation.builder;

@SuppressWarnings("unused")
public class DelegatingValidationRuleBuilder extends ValidationRuleBuilder {

    private final ValidationRuleBuilder delegate;

    public DelegatingValidationRuleBuilder(ValidationRuleBuilder delegate) {
        this.delegate = delegate;
    }

    /**
     * All ValidationRuleBuilders implement a configure method that is used to define the rules for validation when a
     * new DefaultValidation is created.
     */
    @Override
    protected void configure() {
        // All rules come from the wrapped builder; this class adds none of its own.
        delegate.configure();
    }
}
