package kd.scmc.conm.validation.tpl;

/**
 * Declares no members and extends no validator base class.
 */
public class BizValidStatusValidator
{
}
