package utils.swing;

/**
 * The borders, colours and icons a style gives the panels that use it.
 */
public abstract class SwingStyleInterface
{
}
