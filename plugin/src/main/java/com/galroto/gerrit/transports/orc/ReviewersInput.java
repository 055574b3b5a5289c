/*
 * Supplies the reviewers of a change as AccountAttribute objects for AdditionalChangeDataProvider.
 * getChangeData reads reviewer account ids through ApprovalsUtil and converts each with
 * AccountIdToAccountAttribute, which looks the account up in the AccountCache.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.Optionals;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.ApprovalsUtil;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ReviewersInput extends AdditionalChangeDataProvider.Input<List<AccountAttribute>> {

  @Singleton
  static class AccountIdToAccountAttribute implements Function<Account.Id, Optional<AccountAttribute>> {
    private final AccountCache accountCache;

    @Inject
    AccountIdToAccountAttribute(AccountCache accountCache) {
      this.accountCache = accountCache;
    }

    @Override
    public Optional<AccountAttribute> apply(Account.Id input) {
      if (input == null) return Optional.absent();
      AccountState account = accountCache.get(input);
      if (account == null || account.getAccount() == null)
        return Optional.absent();
      Account data = account.getAccount();
      AccountAttribute attribute = new AccountAttribute();
      attribute.email = data.getPreferredEmail();
      attribute.name  = data.getFullName();
      attribute.username = data.getUserName();
      return Optional.of(attribute);
    }
  }

  /**
   * Assisted-inject factory: the event is passed per call, while the other constructor arguments
   * come from Guice.
   */
  interface Factory {
    ReviewersInput create(PatchSetEvent event);
  }

  private final ApprovalsUtil approvalsUtil;
  private final AccountIdToAccountAttribute toAccountAttrib;

  @Inject
  ReviewersInput(
      ApprovalsUtil approvalsUtil,
      AccountIdToAccountAttribute toAccountAttrib,
      @Assisted PatchSetEvent event) {
    super(event);
    this.approvalsUtil = approvalsUtil;
    this.toAccountAttrib = toAccountAttrib;
  }

  @Override
  List<AccountAttribute> getChangeData(ReviewDb db, ChangeData changeData) throws OrmException {
    Collection<Account.Id> reviewers = approvalsUtil.getReviewers(db, changeData.notes()).all();
    // Ids the mapper reports as absent are dropped by the present filter, so the list can be
    // shorter than the reviewer set; an empty reviewer set yields an empty list.
    return reviewers.stream()
        .map(toAccountAttrib)
        .filter(Optionals.isPresent())
        .map(Optionals.getValue())
        .collect(Collectors.toList());
  }
}
