/*
 * Exposes the economy to add-ons through a double-valued interface, resolving the ledger on every
 * call so each operation sees whether paid workflows and the economy runtime are ready at that
 * moment. Doubles are converted to Money through VaultMoney, and amounts it rejects make queries
 * and changes return false rather than throw. Each withdrawal or deposit becomes one engine
 * request tagged with an "ADDON:" origin and a fresh operation id, and succeeds only if the result
 * is Committed.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.AddonEconomy;
import codes.castled.allium.module.EconomyModule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/** Built-in charged public-API-only Vault equivalent over double at the facade edge. */
public final class AddonMoney implements AddonEconomy {
    private final String origin;
    private final Supplier<Ledger> ledger;
    record Ledger(EconomyEngine engine, Function<UUID, EconomyResult.Balance> balances, Function<EconomyRequest, EconomyResult.Mutation> mutate, Function<BigDecimal, String> format) {}
    public static AddonMoney of(PluginStart plugin, String addonName) {
        // Yields null when paid workflows are not ready or the economy runtime is null or not
        // ready; that null is what makes available() false and every other method fall back.
        return new AddonMoney(addonName, () -> { if(!PaidWorkflowSupport.ready(plugin)) return null; EconomyRuntime runtime=((EconomyModule)plugin.getModuleManager().getModule("economy")).runtime(); return runtime==null||!runtime.ready()?null:new Ledger(runtime.engine(),runtime::synchronousBalance,runtime::vaultMutation,amount->runtime.display().format(amount)); });
    }
    AddonMoney(String addonName, Supplier<Ledger> ledger) { this.origin="ADDON:"+addonName; this.ledger=ledger; }
    @Override public boolean available() { return ledger.get()!=null; }
    @Override public boolean has(UUID player, double amount) {
        // Non-positive amounts count as affordable without querying the ledger.
        Ledger current=ledger.get(); if(current==null||player==null) return false; if(amount<=0) return true; Money requested; try { requested=VaultMoney.amount(amount); } catch(RuntimeException invalid) { return false; }
        // Only a Found balance whose available part covers the amount passes; any other balance
        // result reads as insufficient.
        return current.balances().apply(player) instanceof EconomyResult.Found found && found.available().compareTo(requested)>=0;
    }
    @Override public boolean withdraw(UUID player, double amount) { return change(player,amount,EconomyRequest.Kind.WITHDRAW); }
    @Override public boolean deposit(UUID player, double amount) { return change(player,amount,EconomyRequest.Kind.DEPOSIT); }
    private boolean change(UUID player, double raw, EconomyRequest.Kind kind) {
        // Unlike has, zero and negative amounts are refused here through positive(), and the
        // egress check applies to deposits as well as withdrawals.
        Ledger current=ledger.get(); if(current==null||player==null) return false; Money amount; try { amount=VaultMoney.amount(raw).positive(); VaultMoney.egress(amount); } catch(RuntimeException invalid) { return false; }
        UUID operation=UUID.randomUUID(); return current.mutate().apply(current.engine().request(operation,origin,operation.toString(),kind,origin,player,null,amount)) instanceof EconomyResult.Committed;
    }
    /**
     * Non-finite input formats as 0, and values round half-even to two places, so 1.005 becomes
     * 1.00.
     */
    @Override public String format(double amount) { Ledger current=ledger.get(); BigDecimal value=BigDecimal.valueOf(Double.isFinite(amount)?amount:0).setScale(2,RoundingMode.HALF_EVEN); return current==null?AddonEconomy.UNAVAILABLE.format(value.doubleValue()):current.format().apply(value); }
}
