/*
 * The result screen for this package; all its behaviour comes from ResultImageViewBase.
 */
package pelmero.actionsnap.free;

import pelmero.actionsnap.base.ResultImageViewBase;

public class ResultImageView extends ResultImageViewBase {
}
