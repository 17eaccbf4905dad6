/*
 * Declares no members, so it behaves exactly as DefaultBLEHandler.
 */
package ralrovo;

class RegistrationModeHandler extends DefaultBLEHandler {

}
