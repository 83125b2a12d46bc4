package go.pelmelix.gojni;

// Empty placeholder R class.
public final class R {}
