package de.eq3.cbcs.vertx.contract;

import io.vertx.core.AbstractVerticle;

import java.lang.reflect.Method;

/**
 * Publishes fulfilled conditions on the EventBus, so that other verticles can wait for them.
 */
public final class Condition
{
	public static final String ADDRESS = "contract.condition.fulfilled";

	private Condition()
	{
	}

	/**
	 * Publishes the condition of the calling method, named by its {@link EnsuresCondition}, at {@link #ADDRESS}.
	 * 
	 * @param verticle Verticle whose public method calls this.
	 */
	public static void fulfilled(final AbstractVerticle verticle)
	{
		// Index 1 of the stack trace is the method that called fulfilled. A helper between the
		// annotated method and this call would be looked up instead.
		final String methodName = new Throwable().getStackTrace()[1].getMethodName();

		// getMethods lists public methods only, inherited ones included. The match is by name
		// alone, so the first annotated overload wins, and with no match nothing is published.
		for (final Method method : verticle.getClass().getMethods())
		{
			final EnsuresCondition condition = method.getAnnotation(EnsuresCondition.class);
			if (condition != null && method.getName().equals(methodName))
			{
				// publish delivers to every consumer registered at ADDRESS at that moment; nobody
				// receives it later.
				verticle.getVertx().eventBus().publish(Condition.ADDRESS, condition.value());
				return;
			}
		}
	}
}
