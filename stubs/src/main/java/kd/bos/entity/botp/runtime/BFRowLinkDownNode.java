// Stand-in for the host platform's downstream link node: one per link out of a bill; no member is read.
package kd.bos.entity.botp.runtime;

public class BFRowLinkDownNode {
}
