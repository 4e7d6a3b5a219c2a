/*
 * Rejects any command whose target list name is malformed, returning a ValidationException that
 * quotes the name; every command subtype matched here carries a list name, so each one is checked.
 */
package com.valrilix.aml.lists.router

import com.valrilix.aml.lists.domain.api._

class ValidatorListNameFilter extends MessageFilter {

  def validate(cmd: Command): Either[Exception, Boolean] = {

    cmd match {
      case insert: Insert => validateName(insert.insert.list)
      case shift: Shift => validateName(shift.shift.list)
      case mergeJson: MergeJson => validateName(mergeJson.jsonMerge.list)
      case setAdd: SetAdd => validateName(setAdd.addSetItem.list)
      case deleteKey: DeleteKey => validateName(deleteKey.delete.list)
      case setDelete: SetDelete => validateName(setDelete.deleteSetItem.list)
      case deleteList: DeleteList => validateName(deleteList.delete.list)
      case truncateList: TruncateList => validateName(truncateList.truncate.list)
    }
  }

  /**
   * A name passes only if nonEmpty accepts it and it contains no space, slash or backslash
   * anywhere, so "a/b" and "my list" fail while "my_list" passes.
   */
  def validateName(listName: String) = {
    Either.cond(test = nonEmpty(listName) && !Set(" ", "/", "\\").exists(listName.contains(_)),
                right = true,
                left = new ValidationException(s"""List name validation Error: \"$listName\"""")
    )
  }

  override def filter(cmd: Command): Either[Exception, Boolean] = validate(cmd)
}
