/*
 * Rejects commands whose entry key is malformed, returning a ValidationException that quotes the
 * key, and lets DeleteList and TruncateList pass because they carry no key.
 */
package com.valrilix.aml.lists.router

import com.valrilix.aml.lists.domain.api._

class ValidatorKeyFilter extends MessageFilter {

  def validate(cmd: Command): Either[Exception, Boolean] = {
    cmd match {
      case insert: Insert => validateKey(insert.insert.key)
      case shift: Shift => validateKey(shift.shift.key)
      case mergeJson: MergeJson => validateKey(mergeJson.jsonMerge.key)
      case setAdd: SetAdd => validateKey(setAdd.addSetItem.key)
      case deleteKey: DeleteKey => validateKey(deleteKey.delete.key)
      case setDelete: SetDelete => validateKey(setDelete.deleteSetItem.key)
      case _: DeleteList => Right(true)
      case _: TruncateList => Right(true)
    }
  }

  /**
   * A key passes only if nonEmpty accepts it and trim removes nothing, so " abc" fails because
   * trim gives length 3 against 4.
   */
  def validateKey(key: String) = {
    Either.cond(test = nonEmpty(key) && key.trim.length == key.length,
                right = true,
                left = new ValidationException(s"""List key validation Error: \"$key\"""")
    )
  }
  override def filter(cmd: Command): Either[Exception, Boolean] = validate(cmd)
}
