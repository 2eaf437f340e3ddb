/**
 * Declares the library module and exports the org.wellevo.jnbt package to requiring modules.
 */
module org.wellevo.jnbt
{
	exports org.wellevo.jnbt;
}
