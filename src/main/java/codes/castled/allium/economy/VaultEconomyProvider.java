package codes.castled.allium.economy;

import codes.castled.allium.naming.NameCache;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/// Vault compatibility adapter. It forwards every mutation to
/// [EconomyEngine] and never changes Bukkit or ledger state directly.
public final class VaultEconomyProvider implements Economy {
	/** Gateway to the monetary engine. */
	private final EconomyEngine engine;
	/** Supplies the active display policy at each formatting call. */
	private Supplier<EconomyDisplay> display = () -> EconomyDisplay.DEFAULT;
	/** Resolves Vault names to player identities. */
	private final Function<String, java.util.UUID> names;
	/** Reports whether the authoritative runtime is ready to serve reads. */
	private final BooleanSupplier enabled;
	/** Performs an authoritative balance read. */
	private final Function<java.util.UUID, EconomyResult.Balance> balances;
	/** Submits one mutation request to the economy runtime. */
	private final Function<EconomyRequest, EconomyResult.Mutation> mutate;

	/**
	 * Creates the production Vault provider over one economy runtime.
	 *
	 * @param runtime monetary runtime
	 * @param names offline-name resolver
	 */
	public VaultEconomyProvider(EconomyRuntime runtime, Function<String, java.util.UUID> names) {
		this(runtime.engine(), names, runtime::ready,
				runtime::synchronousBalance, runtime::vaultMutation);
		// The display is set only here; the second constructor keeps the default display.
		this.display = runtime::display;
	}

	/** Creates a focused provider over a supplied read and mutation boundary. */
	public VaultEconomyProvider(EconomyEngine engine, Function<String, java.util.UUID> names,
			BooleanSupplier enabled, Function<java.util.UUID, EconomyResult.Balance> balances,
			Function<EconomyRequest, EconomyResult.Mutation> mutate) {
		this.engine = engine;
		this.names = names;
		this.enabled = enabled;
		this.balances = balances;
		this.mutate = mutate;
	}

	/**
	 * Apply Vault's current-name syntax before contacting the name store, then
	 * resolve the configured system-account name before the ordinary player
	 * cache. This protects the reserved name from impersonation.
	 *
	 * @param name Vault-supplied name
	 * @return resolved identity, or {@code null} when absent or invalid
	 */
	private java.util.UUID resolve(String name) {
		// Invalid names return null before any lookup, and every caller treats null as a missing
		// account.
		if (!NameCache.isValidName(name)) {
			return null;
		}
		TaxSettings tax = engine.settings().tax();
		// The reserved name is checked first, so a player cache entry under the same name can
		// never be returned for the tax account.
		if (name.equalsIgnoreCase(tax.accountName())) {
			return tax.accountUuid();
		}
		return names.apply(name);
	}

	/**
	 * Reads an account, throwing when the economy is unavailable.
	 *
	 * @param id resolved account
	 * @return balance result, missing when no account was resolved
	 */
	private EconomyResult.Balance read(java.util.UUID id) {
		if (!enabled.getAsBoolean()) {
			throw new EconomyUnavailableException("economy provider is unavailable");
		}
		// A null identifier reads as Missing without a call to the balance function; an
		// Unavailable result is thrown, never reported as a zero balance.
		EconomyResult.Balance result = id == null ? new EconomyResult.Missing()
				: balances.apply(id);
		if (result instanceof EconomyResult.Unavailable error) {
			throw new EconomyUnavailableException(error.diagnostic());
		}
		return result;
	}

	/**
	 * Reads Vault's scalar balance view.
	 *
	 * @param id resolved account
	 * @return spendable balance or zero when absent
	 */
	private double balance(java.util.UUID id) {
		EconomyResult.Balance result = read(id);
		// Vault sees the available balance, not the book balance.
		return result instanceof EconomyResult.Found found ? VaultMoney.egress(found.available()) : 0D;
	}

	/**
	 * Checks whether a resolved Vault account exists.
	 *
	 * @param id resolved account
	 * @return whether an account exists
	 */
	private boolean account(java.util.UUID id) {
		return read(id) instanceof EconomyResult.Found;
	}

	/**
	 * Compares a resolved balance with a plugin request.
	 *
	 * @param id resolved account
	 * @param raw requested amount
	 * @return whether enough money is available
	 */
	private boolean has(java.util.UUID id, double raw) {
		Money requested;
		// Negative, non-finite or sub-cent amounts give false here instead of throwing.
		try {
			requested = VaultMoney.amount(raw);
		} catch (RuntimeException invalid) {
			return false;
		}
		EconomyResult.Balance result = read(id);
		return result instanceof EconomyResult.Found found
				&& found.available().compareTo(requested) >= 0;
	}

	/**
	 * Applies one operation shared by Vault withdraw and deposit calls.
	 * An unknown outcome returns a non-success response carrying the
	 * operation identifier rather than propagating an exception.
	 *
	 * @param id resolved account
	 * @param raw requested amount
	 * @param kind resolved debit or credit kind
	 * @return Vault response
	 */
	private EconomyResponse change(java.util.UUID id, double raw, EconomyRequest.Kind kind) {
		if (!enabled.getAsBoolean()) {
			return failure("UNAVAILABLE", null);
		}
		if (id == null) {
			return failure("MISSING_ACCOUNT", null);
		}
		Money amount;
		try {
			amount = VaultMoney.amount(raw).positive();
			// This egress check rejects up front an amount whose success response could not be
			// rendered as an exact double.
			VaultMoney.egress(amount);
		} catch (RuntimeException invalid) {
			return failure("INVALID_AMOUNT", null);
		}
		// Each Vault call is a separate operation with a fresh identifier.
		java.util.UUID operation = java.util.UUID.randomUUID();
		EconomyRequest request = engine.request(operation, "VAULT", operation.toString(),
				kind, "VAULT", id, null, amount);
		EconomyResult.Mutation result = mutate.apply(request);
		if (result instanceof EconomyResult.Committed done) {
			return new EconomyResponse(VaultMoney.egress(amount),
					VaultMoney.egress(done.source().available()),
					EconomyResponse.ResponseType.SUCCESS, null);
		}
		// An unknown outcome may still have committed, so the operation identifier goes back in
		// the reason to allow it to be traced.
		if (result instanceof EconomyResult.Unknown unknown) {
			return failure("OUTCOME_UNKNOWN:" + unknown.operationId(), null);
		}
		if (result instanceof EconomyResult.Rejected rejected) {
			return failure(rejected.reason(), rejected.source());
		}
		// This covers Unavailable and any other result type.
		return failure("UNAVAILABLE", null);
	}

	/**
	 * Resolves an offline name and applies a mutation.
	 *
	 * @param name Vault-supplied name
	 * @param raw requested amount
	 * @param kind resolved debit or credit kind
	 * @return Vault response
	 */
	private EconomyResponse change(String name, double raw, EconomyRequest.Kind kind) {
		try {
			return change(resolve(name), raw, kind);
		} catch (EconomyUnavailableException error) {
			return failure("UNAVAILABLE", null);
		}
	}

	/**
	 * Opens one resolved account under a deterministic operation identifier.
	 *
	 * @param id resolved account
	 * @return whether the open request committed
	 */
	private boolean open(java.util.UUID id) {
		if (id == null || !enabled.getAsBoolean()) {
			return false;
		}
		boolean systemTax = id.equals(engine.settings().tax().accountUuid());
		EconomyRequest.Kind kind = systemTax ? EconomyRequest.Kind.OPEN_SYSTEM
				: EconomyRequest.Kind.OPEN;
		// The tax account opens with zero so that creating it does not mint the starting balance.
		Money grant = systemTax ? new Money(0) : engine.settings().starting();
		// The identifier depends only on kind and account, so repeated opens reuse one operation
		// and the starting grant can be credited at most once.
		java.util.UUID operation = java.util.UUID.nameUUIDFromBytes(
				("Allium-" + kind + ":" + id).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		EconomyResult.Mutation result = mutate.apply(engine.request(operation,
				kind.name(), id.toString(), kind, "SYSTEM", id, null, grant));
		// Unlike change, open throws on an unknown or unavailable outcome, because its boolean
		// result cannot carry a reason.
		if (result instanceof EconomyResult.Unknown unknown) {
			throw new EconomyUnavailableException("OUTCOME_UNKNOWN:" + unknown.operationId());
		}
		if (result instanceof EconomyResult.Unavailable unavailable) {
			throw new EconomyUnavailableException(unavailable.diagnostic());
		}
		return result instanceof EconomyResult.Committed;
	}

	/**
	 * Creates a Vault failure response.
	 *
	 * @param reason stable rejection reason
	 * @param balance current balance when available
	 * @return failure response
	 */
	private static EconomyResponse failure(String reason, EconomyResult.Found balance) {
		// The balance is sent through egress, so a value that does not round-trip throws instead
		// of returning an approximate double.
		return new EconomyResponse(0D, balance == null ? 0D : VaultMoney.egress(balance.available()),
				EconomyResponse.ResponseType.FAILURE, reason);
	}

	/**
	 * Reads a nullable player identifier.
	 *
	 * @param player optional offline player
	 * @return UUID or {@code null}
	 */
	private static java.util.UUID id(OfflinePlayer player) {
		return player == null ? null : player.getUniqueId();
	}

	/** Reports whether the runtime is ready. */
	@Override
	public boolean isEnabled() {
		return enabled.getAsBoolean();
	}

	/** Returns Vault's provider name. */
	@Override
	public String getName() {
		return "Allium";
	}

	/** Allium exposes no banks through Vault. */
	@Override
	public boolean hasBankSupport() {
		return false;
	}

	/** Every currency has two fractional digits. */
	@Override
	public int fractionalDigits() {
		return 2;
	}

	/** Formats a finite Vault value using the active display policy. */
	@Override
	public String format(double value) {
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException("finite value required");
		}
		// HALF_EVEN to two places removes binary noise such as 0.1 + 0.2 before the amount is
		// formatted.
		return display.get().format(
				java.math.BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_EVEN));
	}

	/** Returns the plural currency label. */
	@Override
	public String currencyNamePlural() {
		return "dollars";
	}

	/** Returns the singular currency label. */
	@Override
	public String currencyNameSingular() {
		return "dollar";
	}

	/** Checks whether a loaded/offline player has an account. */
	@Override
	public boolean hasAccount(OfflinePlayer player) {
		return account(id(player));
	}

	/** Checks whether a named account exists. */
	@Override
	public boolean hasAccount(String name) {
		return account(resolve(name));
	}

	/** Returns whether the player has an account; worlds are deliberately ignored. */
	@Override
	public boolean hasAccount(OfflinePlayer player, String world) {
		return hasAccount(player);
	}

	/** Returns whether the named account exists; worlds are deliberately ignored. */
	@Override
	public boolean hasAccount(String name, String world) {
		return hasAccount(name);
	}

	/** Reads a player's spendable balance. */
	@Override
	public double getBalance(OfflinePlayer player) {
		return balance(id(player));
	}

	/** Reads a named account's spendable balance. */
	@Override
	public double getBalance(String name) {
		return balance(resolve(name));
	}

	/** Returns the global balance; Allium has no per-world accounts. */
	@Override
	public double getBalance(OfflinePlayer player, String world) {
		return getBalance(player);
	}

	/** Returns the named global balance; Allium has no per-world accounts. */
	@Override
	public double getBalance(String name, String world) {
		return getBalance(name);
	}

	/** Checks a player's spendable balance. */
	@Override
	public boolean has(OfflinePlayer player, double amount) {
		return has(id(player), amount);
	}

	/** Checks a named account's spendable balance. */
	@Override
	public boolean has(String name, double amount) {
		return has(resolve(name), amount);
	}

	/** Ignores the unsupported world dimension and checks the global balance. */
	@Override
	public boolean has(OfflinePlayer player, String world, double amount) {
		return has(player, amount);
	}

	/** Ignores the unsupported world dimension and checks the named balance. */
	@Override
	public boolean has(String name, String world, double amount) {
		return has(name, amount);
	}

	/** Performs a Vault player withdrawal. */
	@Override
	public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		return change(id(player), amount, EconomyRequest.Kind.WITHDRAW);
	}

	/** Performs a Vault named-account withdrawal. */
	@Override
	public EconomyResponse withdrawPlayer(String name, double amount) {
		return change(name, amount, EconomyRequest.Kind.WITHDRAW);
	}

	/** Ignores the unsupported world dimension and withdraws from the global balance. */
	@Override
	public EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount) {
		return withdrawPlayer(player, amount);
	}

	/** Ignores the unsupported world dimension and withdraws from the named balance. */
	@Override
	public EconomyResponse withdrawPlayer(String name, String world, double amount) {
		return withdrawPlayer(name, amount);
	}

	/** Performs a Vault player deposit. */
	@Override
	public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
		return change(id(player), amount, EconomyRequest.Kind.DEPOSIT);
	}

	/** Performs a Vault named-account deposit. */
	@Override
	public EconomyResponse depositPlayer(String name, double amount) {
		return change(name, amount, EconomyRequest.Kind.DEPOSIT);
	}

	/** Ignores the unsupported world dimension and deposits into the global balance. */
	@Override
	public EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount) {
		return depositPlayer(player, amount);
	}

	/** Ignores the unsupported world dimension and deposits into the named balance. */
	@Override
	public EconomyResponse depositPlayer(String name, String world, double amount) {
		return depositPlayer(name, amount);
	}

	/** Creates a Vault player account. */
	@Override
	public boolean createPlayerAccount(OfflinePlayer player) {
		return open(id(player));
	}

	/** Creates a Vault named account. */
	@Override
	public boolean createPlayerAccount(String name) {
		return open(resolve(name));
	}

	/** Creates a player account; Allium has no world partitions. */
	@Override
	public boolean createPlayerAccount(OfflinePlayer player, String world) {
		return createPlayerAccount(player);
	}

	/** Creates the named account; Allium has no world partitions. */
	@Override
	public boolean createPlayerAccount(String name, String world) {
		return createPlayerAccount(name);
	}

	/** Reports the deliberate absence of Vault bank support. */
	private EconomyResponse unsupported() {
		return new EconomyResponse(0D, 0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED,
				"Banks are not supported");
	}

	/** Rejects bank creation. */
	@Override
	public EconomyResponse createBank(String bankName, String player) {
		return unsupported();
	}

	/** Rejects bank creation. */
	@Override
	public EconomyResponse createBank(String bankName, OfflinePlayer player) {
		return unsupported();
	}

	/** Rejects bank deletion. */
	@Override
	public EconomyResponse deleteBank(String bankName) {
		return unsupported();
	}

	/** Rejects bank reads. */
	@Override
	public EconomyResponse bankBalance(String bankName) {
		return unsupported();
	}

	/** Rejects bank checks. */
	@Override
	public EconomyResponse bankHas(String bankName, double amount) {
		return unsupported();
	}

	/** Rejects bank withdrawal. */
	@Override
	public EconomyResponse bankWithdraw(String bankName, double amount) {
		return unsupported();
	}

	/** Rejects bank deposit. */
	@Override
	public EconomyResponse bankDeposit(String bankName, double amount) {
		return unsupported();
	}

	/** Rejects bank ownership checks. */
	@Override
	public EconomyResponse isBankOwner(String bankName, String name) {
		return unsupported();
	}

	/** Rejects bank ownership checks. */
	@Override
	public EconomyResponse isBankOwner(String bankName, OfflinePlayer player) {
		return unsupported();
	}

	/** Rejects bank membership checks. */
	@Override
	public EconomyResponse isBankMember(String bankName, String name) {
		return unsupported();
	}

	/** Rejects bank membership checks. */
	@Override
	public EconomyResponse isBankMember(String bankName, OfflinePlayer player) {
		return unsupported();
	}

	/** Returns no banks because Allium does not implement Vault banks. */
	@Override
	public List<String> getBanks() {
		return List.of();
	}
}
