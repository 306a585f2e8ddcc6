package smile.cti.client;

/**
 * Anything that stands for a party of a call or a chat.
 */
public interface SmileContact
{
}
