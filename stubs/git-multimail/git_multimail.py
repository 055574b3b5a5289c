# Stand-in for git-multimail's git_multimail.py (the mailer the TeamForge notification plugin
# runs with Python 3 through its multimail_executor.py.template). Only the members that template
# calls: Config, GenericEnvironment, OutputMailer, ReferenceChange.create, Push.send_emails.
# The mails are built from `git` output of the repository named by GIT_DIR; settings come from
# the [multimailhook] section of the file named by GIT_CONFIG.
import os
import subprocess

ZEROS = '0' * 40


def read_git(*args):
    return subprocess.check_output(('git',) + args).decode('utf-8', 'replace')


def read_git_lines(*args):
    return [line for line in read_git(*args).splitlines() if line]


class Config(object):
    def __init__(self, section):
        self.section = section

    def get(self, name, default=None):
        try:
            value = read_git('config', '--file', os.environ['GIT_CONFIG'],
                             '--get', '%s.%s' % (self.section, name)).strip()
        except subprocess.CalledProcessError:
            return default
        return value


class GenericEnvironment(object):
    def __init__(self, config, osenv=None):
        self.config = config
        self.osenv = osenv or os.environ
        self.pusher = self.osenv.get('USER', 'unknown')
        repo_dir = os.path.abspath(self.osenv['GIT_DIR']).rstrip('/')
        name = os.path.basename(repo_dir)
        self.repo_shortname = name[:-4] if name.endswith('.git') else name
        self.maxcommitemails = int(config.get('maxCommitEmails', '500'))
        self.recipients = config.get('mailingList', '')
        self.from_addr = config.get('from', 'gerrit@localhost')

    def filter_body(self, lines):
        return lines


class OutputMailer(object):
    SEPARATOR = '=' * 75

    def __init__(self, f):
        self.f = f

    def send(self, lines, to_addrs):
        self.f.write(self.SEPARATOR + '\n')
        for line in lines:
            self.f.write(line)


class ReferenceChange(object):
    @staticmethod
    def create(environment, oldrev, newrev, refname):
        return ReferenceChange(environment, oldrev, newrev, refname)

    def __init__(self, environment, oldrev, newrev, refname):
        self.environment = environment
        self.oldrev = oldrev
        self.newrev = newrev
        self.refname = refname
        for prefix, kind in (('refs/heads/', 'branch'), ('refs/tags/', 'tag')):
            if refname.startswith(prefix):
                self.short, self.kind = refname[len(prefix):], kind
                break
        else:
            self.short, self.kind = refname, 'reference'
        if oldrev == ZEROS:
            self.change_type = 'create'
        elif newrev == ZEROS:
            self.change_type = 'delete'
        else:
            self.change_type = 'update'

    def new_commits(self):
        """Commits reachable from the new value and from no other ref, oldest first."""
        if self.change_type == 'delete':
            return []
        others = [r for r in read_git_lines('for-each-ref', '--format=%(refname)')
                  if r != self.refname]
        if self.change_type == 'update':
            return read_git_lines('rev-list', '--reverse', self.newrev, '^' + self.oldrev,
                                  '--not', *others)
        return read_git_lines('rev-list', '--reverse', self.newrev, '--not', *others)

    def headers(self, subject):
        env = self.environment
        return [
            'To: %s\n' % env.recipients,
            'Subject: %s\n' % subject,
            'MIME-Version: 1.0\n',
            'Content-Type: text/plain; charset=utf-8\n',
            'Content-Transfer-Encoding: 8bit\n',
            'From: %s\n' % env.from_addr,
            'X-Git-Repo: %s\n' % env.repo_shortname,
            'X-Git-Refname: %s\n' % self.refname,
            'X-Git-Oldrev: %s\n' % self.oldrev,
            'X-Git-Newrev: %s\n' % self.newrev,
            'Auto-Submitted: auto-generated\n',
            '\n',
        ]

    def summary_email(self, commits):
        env = self.environment
        verb = {'create': 'created', 'delete': 'deleted', 'update': 'updated'}[self.change_type]
        subject = '[%s] %s %s %s' % (env.repo_shortname, self.kind, self.short, verb)
        body = ['The %s %s has been %s by %s.\n' % (self.kind, self.short, verb, env.pusher)]
        if self.change_type == 'delete':
            body.append('       was  %s\n' % self.oldrev)
        else:
            if self.change_type == 'update':
                body.append('      from  %s\n' % self.oldrev)
            body.append('        to  %s\n' % self.newrev)
        if commits:
            body.append('\nNew commits:\n')
            for line in read_git_lines('log', '--no-walk', '--format=     new  %h %s', *commits):
                body.append(line + '\n')
            if len(commits) > env.maxcommitemails:
                body.append('\nThis push has %d new commits, more than maxCommitEmails (%d): '
                            'no mail per commit.\n' % (len(commits), env.maxcommitemails))
        if self.change_type == 'update':
            body.append('\nSummary of changes:\n')
            body.extend(line + '\n' for line in
                        read_git_lines('diff', '--stat', self.oldrev, self.newrev))
        return self.headers(subject) + env.filter_body(body)

    def commit_email(self, sha1):
        env = self.environment
        subject = '[%s] %s: %s' % (env.repo_shortname, self.short,
                                   read_git('log', '-1', '--format=%s', sha1).strip())
        body = [line + '\n' for line in read_git(
            'show', '--stat', '--patch', '--format=commit %H%nAuthor: %an <%ae>%nDate:   %ad%n%n%B',
            sha1).splitlines()]
        return self.headers(subject) + env.filter_body(body)


class Push(object):
    def __init__(self, environment, changes):
        self.environment = environment
        self.changes = changes

    def send_emails(self, mailer, body_filter=None):
        for change in self.changes:
            commits = change.new_commits()
            mailer.send(change.summary_email(commits), self.environment.recipients)
            if len(commits) <= self.environment.maxcommitemails:
                for sha1 in commits:
                    mailer.send(change.commit_email(sha1), self.environment.recipients)
