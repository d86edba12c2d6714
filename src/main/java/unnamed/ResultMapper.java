package unnamed;

/**
 * A Step that maps a server reply to a typed result.
 */
public abstract class ResultMapper<In, Out> extends Step<In, Out> {
}
